package com.syvilia.licmgmt.utils;

import com.syvilia.licmgmt.internal.LicenseManagementActivator;
import com.syvilia.licmgmt.internal.LoggingHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Contains static helper methods to copy license files and to find bundle file
 * locations.
 * 
 * @see LicenseManagementActivator
 */
public final class LicenseUtils {

	/**
	 * Copies a license file from sourcePath to the given targetPath.
	 * 
	 * @param sourcePath
	 * @param targetPath
	 * @return null when the file was successfully copied or is already there; an
	 *         error description otherwise
	 */
	public static String copyLicense(String sourcePath, String targetPath) {
		File inputFile = new File(sourcePath);
		if (!inputFile.exists()) {
			return "The selected file does not exist.";
		}
		File dir = new File(targetPath);
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (SecurityException e) {
				LicenseManagementActivator.log(e.getMessage(), IStatus.ERROR, e, false, false);
				return e.getMessage();
			}
		}
		File targetFile = new File(dir, inputFile.getName());
		// Paths are compared absolute and normalized, so "dir/./lic.txt" and "dir/lic.txt" count
		// as the same file; copying a file onto itself would otherwise delete the source below
		// before it is read.
		if (targetFile.toPath().toAbsolutePath().normalize().equals(inputFile.toPath().toAbsolutePath().normalize())) {
			return null; // the file is already in the target folder
		}
		if (targetFile.exists()) {
			// A file of the same name already in the target folder is replaced by the copy.
			targetFile.delete();
		}
		BufferedOutputStream outputStream = null;
		BufferedInputStream inputStream = null;
		try {
			targetFile.createNewFile();
			outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
			inputStream = new BufferedInputStream(new FileInputStream(inputFile));
			// Copying ends when available() reports 0, which is taken as the end of the source
			// file.
			int available = inputStream.available();
			while (available != 0) {
				byte[] content = new byte[available];
				int onRead = inputStream.read(content);
				if (onRead > 0) {
					outputStream.write(content);
					available = inputStream.available();
				}
			}
			return null;
		} catch (IOException e) {
			// Failures are returned as a message rather than thrown, matching the documented
			// contract.
			return e.getMessage();
		} finally {
			// The output is closed first so its buffered bytes are flushed; errors on closing are
			// only logged and do not change the returned value.
			closeQuietly(outputStream);
			closeQuietly(inputStream);
		}
	}

	/**
	 * Closes a stream. Logs an exception if {@link IOException} is thrown.
	 */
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
	 * Find the location of a bundle file from the OSGi Platform/Framework.
	 * 
	 * @param bundleName
	 *            symbolic name of the bundle as returned by
	 *            {@link Bundle#getSymbolicName()}
	 * @return Bundle location
	 * @throws IOException
	 *             Bundle File is null or Bundle-Location cannot be accessed
	 * @throws IllegalStateException
	 *             Platform not running, Bundle not found, or Bundle not a
	 *             jar-file
	 */
	@SuppressWarnings({ "checkstyle:MethodLength" })
	public static File getBundleLocation(final String bundleName) throws IOException, IllegalStateException {
		// Bundle lookup only works inside a running platform.
		if (!Platform.isRunning()) {
			throw new IllegalStateException("Platform is not running");
		}

		Bundle bundle = Platform.getBundle(bundleName);
		if (bundle == null) {
			throw new IllegalStateException("Bundle '" + bundleName + "' not found in Platform");
		}

		try {
			// For a bundle run unpacked from a folder, this is a directory, which is rejected
			// below because a jar-file is expected.
			File bundleFile = FileLocator.getBundleFile(bundle);
			if (bundleFile == null) {
				throw new IOException("Bundle '" + bundleName + "' File is null");
			}
			LoggingHelper.info("Bundle %s location %s / %s %s %s", //
					bundleName, //
					bundle.getLocation(), //
					(bundleFile.exists() ? "existing" : "non-existing"), //
					(bundleFile.isDirectory() ? "directory" : "file"), //
					bundleFile);

			if (!bundleFile.exists()) {
				throw new IllegalStateException(
						"Bundle '" + bundleName + "' file does not exist: " + bundleFile);
			} else if (!bundleFile.isFile()) {
				throw new IllegalStateException("Bundle '" + bundleName
						+ "' is expected to be a jar-file but it's not: " + bundleFile);
			} else {
				return bundleFile;
			}

		} catch (IOException e) {
			// This also catches the IOException thrown for a null bundle file, so every
			// IOException is logged and rethrown with the bundle location added.
			LoggingHelper.error("Bundle %s location unknown: %s", e, //
					bundleName, //
					bundle.getLocation());
			throw new IOException(
					"Failed to get jar-file path of Bundle '" + bundleName + "': " + bundle.getLocation(),
					e);
		}
	}

}
