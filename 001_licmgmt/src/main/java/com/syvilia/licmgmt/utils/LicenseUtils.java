package com.syvilia.licmgmt.utils;

import com.syvilia.licmgmt.internal.LicenseManagementActivator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Utility functions regarding in which the license management is involved.
 *
 */
public final class LicenseUtils {

	/**
	 * Copies a license file to the given folder.
	 *
	 * @param licenseFile
	 *            The absolute path of the license file to copy.
	 * @param targetFolder
	 *            The absolute path of the folder in which the file should be placed.
	 * @return Shows an error message or <code>null</code> if the file was copied successfully or is already there.
	 */
	public static String copyLicense(String licenseFile, String targetFolder) {
		// Errors are returned as messages rather than thrown. Null means success.
		File from = new File(licenseFile);
		if (!from.exists()) {
			return "The selected file does not exist.";
		}
		File targetDir = new File(targetFolder);
		if (!targetDir.exists()) {
			try {
				// mkdir creates only the last directory, and its result is not checked. A missing
				// parent shows up later as an IOException from createNewFile.
				targetDir.mkdir();
			} catch (SecurityException e) {
				LicenseManagementActivator.log(e.getMessage(), IStatus.ERROR, e, false, false);
				return e.getMessage();
			}
		}
		File to = new File(targetDir, from.getName());
		// Normalized absolute paths are compared so that a file is never copied onto itself.
		// Otherwise the delete below would remove the source.
		if (to.toPath().toAbsolutePath().normalize().equals(from.toPath().toAbsolutePath().normalize())) {
			return null; // the file is already in the target folder
		}
		if (to.exists()) {
			to.delete();
		}
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			to.createNewFile();
			out = new BufferedOutputStream(new FileOutputStream(to));
			in = new BufferedInputStream(new FileInputStream(from));
			// Copies in chunks sized by available(). The loop ends once available() reports 0.
			int size = in.available();
			while (size != 0) {
				byte buffer[] = new byte[size];
				int bytesRead = in.read(buffer);
				if (bytesRead > 0) {
					out.write(buffer);
					size = in.available();
				}
			}
		} catch (IOException e) {
			return e.getMessage();
		} finally {
			// Closing out flushes its buffer. Close errors are logged at info level and do not
			// change the result.
			closeQuietly(out);
			closeQuietly(in);
		}
		return null;
	}

	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				LicenseManagementActivator.log(e.getMessage(), IStatus.INFO, e, false, false);
			}
		}
	}

	/**
	 * Returns the file object of the license management bundle.
	 *
	 * @param name
	 *            The bundle name used in the error message
	 * @return The file object of the bundle.
	 * @throws IOException
	 *             Result file is not a file.
	 */
	public static File getBundleLocation(String name) throws IOException {
		if (!Platform.isRunning()) {
			throw new IOException("Platform is not running");
		}
		// The bundle is looked up by a fixed symbolic name. The name parameter is used only in
		// error messages.
		Bundle bundle = Platform.getBundle("com.syvilia.licmgmt");
		if (bundle == null) {
			throw new IOException("Bundle " + name + " not found in Platform");
		}

		Location platformLocation = Platform.getInstallLocation();
		if (platformLocation == null) {
			throw new IOException("Platform installation area not found");
		}

		URL locationURL = platformLocation.getURL();
		if (locationURL == null) {
			throw new IOException("Could not create URL for Platform location");
		}

		if (locationURL.getPath().isEmpty()) {
			throw new IOException("Path of Platform location URL is empty");
		}

		String location = bundle.getLocation();
		// remove osgi storage information
		int tokenIndex = location.lastIndexOf(":"); //$NON-NLS-1$
		if (tokenIndex != -1) {
			location = location.substring(tokenIndex + 1);
		}

		File file = new File(location);

		if (!file.exists() || !file.isFile()) {
			// Otherwise the location is taken as relative to the install path. For example,
			// install path "/opt/app/" and "plugins/a.jar" give "/opt/app/plugins/a.jar".
			file = new File(locationURL.getPath() + location);
			if (!file.isFile()) {
				// Bundle location is neither a relative Platform location nor directly available as path
				throw new IOException("Path of Bundle is not a file");
			}
		}

		return file;
	}

	/**
	 * Converts the Eclipse bundle version to a license version with three numbers having three digits for minor and
	 * micro parts and assumes a three-part version as input.
	 *
	 * @param pluginVersion
	 *            The valid Eclipse version string to convert
	 * @return converted-version The license version string with three parts from the given version string, e.g. a
	 *         Eclipse bundle version of 0.8.1 will be converted to 0.008001
	 * @throws IllegalArgumentException
	 *             If version string is no valid three-part version
	 */
	public static String convertEclipseToLicenseVersion(String pluginVersion) {
		// Group 1 keeps the major part with its dot. A qualifier is accepted only after "_". For
		// example, "2.0.13" becomes "2.000013", and "0.8.1_x" becomes "0.008001". Parts longer
		// than three digits are rejected.
		Pattern p = Pattern.compile("([0-9]{1,3}\\.)([0-9]{1,3})\\.([0-9]{1,3})(?:_.+)?");
		Matcher m = p.matcher(pluginVersion);
		if (m.matches()) {
			return new StringBuilder(m.group(1)).append(String.format("%03d", Integer.parseInt(m.group(2))))
					.append(String.format("%03d", Integer.parseInt(m.group(3)))).toString();
		}

		throw new IllegalArgumentException(
				"Wrong plugin version format. Expected: <number>.<number>.<number>, e.g. 0.8.1 or 2.0.13");
	}

	/**
	 * Converts the OSGI bundle version to a license version with three numbers having three digits for the minor and
	 * micro parts
	 *
	 * @param bundle
	 *            The bundle for which the version is to be converted
	 * @return converted-version The license version string with three parts from the given version string, e.g. a OSGI
	 *         bundle version of 0.8.1 will be converted to 0.008001
	 */
	public static String convertOsgiToLicenseVersion(Bundle bundle) {
		// There is no range check and the qualifier is dropped. A minor of 1000 or more gives more
		// than three digits, for example 1.1000.2 becomes "1.1000002".
		Version version = bundle.getVersion();
		StringBuilder sb = new StringBuilder();
		sb.append(version.getMajor()).append('.');
		sb.append(String.format("%03d", version.getMinor()));
		sb.append(String.format("%03d", version.getMicro()));
		return sb.toString();
	}

	/**
	 * Converts the license version to a OSGI version.
	 *
	 * @param strVersion
	 *            The license version
	 * @return converted-version The OSGI version from the given version string, e.g. a license version of 0.008.001
	 *         will be converted to 0.8.1
	 * @throws IllegalArgumentException
	 *             If version string is no valid version
	 */

	public static Version convertToBundleVersion(String strVersion) {
		return new Version(strVersion);
	}

}
