package com.syvilia.licmgmt;

import com.syvilia.licmgmt.core.BasicFeatureInfo;
import com.syvilia.licmgmt.core.BasicLicenseException;
import com.syvilia.licmgmt.core.BasicLicenseManager;
import com.syvilia.licmgmt.core.lm.AbstractLicenseManager;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.internal.utils.JarSignatureVerifier;
import com.syvilia.licmgmt.internal.utils.LicenseExceptionHelper;
import com.syvilia.licmgmt.utils.LicenseUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

/**
 * <p>
 * This class is the central point for running features to check for their own
 * functionality based on licenses.
 * </p>
 * 
 * <p>
 * When the platform is running, the Eclipse installation directory is used as
 * the first license path. It is also possible to use additional paths.
 * </p>
 */
public final class LicenseManager {
	/**
	 * When this is true, getEclipsePath() returns null and only the additional paths are searched.
	 */
	private static final Boolean IGNORE_DEFAULT_PATHS = Boolean.FALSE;

	private final AbstractLicenseManager instance;
	private final String featureSpecCode;

	/**
	 * This is set only after a check returns normally, so a failed check is tried again by the
	 * next constructor call.
	 */
	private static boolean jarValidated = false;

	static {
		// Runs once, on first use of the class, so the config path and server settings exist
		// before any manager is built.
		initConfigPathProperty();
		updateServerPathFromPreferences();
	}

	private LicenseManager(String[] additionalLicenseFilePaths, String featureSpecCode, String featureSpecVersion) throws LicenseException {
		this.featureSpecCode = featureSpecCode;

		final String[] licensePaths = getLicensePaths(additionalLicenseFilePaths);

		try {
			// The signature is not checked outside a running platform or in development mode.
			if (Platform.isRunning() && !Platform.inDevelopmentMode() && !jarValidated) {
				verifyBundleSignature();
				jarValidated = true;
			}
			// The manager stays null for a feature disabled at construction. Enabling it later
			// makes assertFeatureEnabled() ask for a restart.
			this.instance = (isFeatureEnabled() ? BasicLicenseManager.createNewLicenseManager(licensePaths, featureSpecCode, featureSpecVersion) : null);

		} catch (BasicLicenseException ex) {
			// Only the message is carried over, not the cause.
			throw new LicenseException(ex.getMessage());
		}
	}

	/**
	 * Derives the "ylm.config.path" property from the OSGi configuration area
	 * if it is not set yet.
	 */
	public static void initConfigPathProperty() {
		String ylmConfigPathProperty = System.getProperty(AbstractLicenseManager.YLM_CONFIG_PATH_PROPERTY);
		// An already non-empty property is never overwritten.
		if (ylmConfigPathProperty == null || ylmConfigPathProperty.isEmpty()) {
			ylmConfigPathProperty = System.getProperty("osgi.configuration.area");
			if (ylmConfigPathProperty != null && !ylmConfigPathProperty.isEmpty()) {
				try {
					// For example, "file:/opt/app/configuration/" becomes
					// "/opt/app/configuration/". A value that is not a URL is stored as it is.
					final URL url = new URL(ylmConfigPathProperty);
					System.setProperty(AbstractLicenseManager.YLM_CONFIG_PATH_PROPERTY, url.getPath());
				} catch (MalformedURLException e) {
					System.setProperty(AbstractLicenseManager.YLM_CONFIG_PATH_PROPERTY, ylmConfigPathProperty);
				}
			}
		}
	}

	/**
	 * Takes the license server settings from the preferences if none are
	 * available yet.
	 */
	private static void updateServerPathFromPreferences() {
		// Settings that are already present are kept; preferences are read only when none exist.
		if (BasicLicenseManager.getServerSettings() == BasicLicenseManager.ServerSettings.NOT_AVAILABLE) {
			final String host = LicensePreferences.getLicenseServerAddress();
			final String port = LicensePreferences.getLicenseServerPort();

			BasicLicenseManager.setServerSettings(new BasicLicenseManager.ServerSettings(host, port));
		}
	}

	/**
	 * Creates a new license manager. This will always look in the given
	 * directories for valid licenses.
	 * 
	 * @throws LicenseException
	 * @return a new instance of {@link LicenseManager}
	 */
	public static LicenseManager createLicenseManager(String[] licensePaths, String featureSpecCode, String featureSpecVersion) throws LicenseException {
		return new LicenseManager(licensePaths, featureSpecCode, featureSpecVersion);
	}

	/**
	 * Creates a new license manager. This will always look in the given
	 * directories for valid licenses. The feature version is taken from the
	 * given bundle.
	 * 
	 * @param bundleToCheck
	 *            the plugin that shall be checked against the given feature
	 * @throws LicenseException
	 * @return a new instance of {@link LicenseManager}
	 */
	public static LicenseManager createLicenseManager(String[] licensePaths, String featureSpecCode, Bundle bundleToCheck) throws LicenseException {
		if (bundleToCheck == null || bundleToCheck.getVersion() == null)
			throw new IllegalArgumentException("Bundle must not be null and must have a version");
		final String version = LicenseUtils.convertOsgiToLicenseVersion(bundleToCheck);
		// This is reached for a null or blank converted version, even though the bundle has a
		// version.
		if (version == null || version.trim().isEmpty()) {
			LicenseExceptionHelper.throwLicenseException("Could not compute bundle location", false, true);
		}
		return createLicenseManager(licensePaths, featureSpecCode, version);
	}

	/**
	 * Determines the path(s) that will be used to lookup license files. If the
	 * Eclipse path is available, it is considered first.
	 * 
	 * @param additionalPaths
	 *            additional paths that will be considered, e.g. the user home
	 *            path. These paths will be added after the Eclipse path.
	 * @return the license paths including the additional paths.
	 */
	public static String[] getLicensePaths(String... additionalPaths) {
		// For eclipsePath "/opt/eclipse" and additional {"a", "b"}, this passes {"/opt/eclipse",
		// "a", "b"}.
		final String eclipsePath = LicenseManager.getEclipsePath();
		if (eclipsePath == null)
			return AbstractLicenseManager.getLicensePaths(additionalPaths);
		if (additionalPaths == null || additionalPaths.length == 0)
			return AbstractLicenseManager.getLicensePaths(new String[] { eclipsePath });
		String[] additionalAndEclipsePaths = new String[additionalPaths.length + 1];
		// Copying starts at index 1 so that slot 0 is left for the Eclipse path.
		System.arraycopy(additionalPaths, 0, additionalAndEclipsePaths, 1, additionalPaths.length);
		additionalAndEclipsePaths[0] = eclipsePath;
		return AbstractLicenseManager.getLicensePaths(additionalAndEclipsePaths);
	}

	/**
	 * Retrieves the file system path to the user's home directory.
	 * 
	 * @return the user home path
	 */
	public static String getUserHomePath() {
		return AbstractLicenseManager.getUserHomePath();
	}

	/**
	 * Retrieves the file system path to the Eclipse root directory.
	 * 
	 * @return the Eclipse path if the platform is running; <tt>null</tt> if not.
	 */
	public static String getEclipsePath() {
		// The Boolean constant is unboxed here.
		if (!Platform.isRunning() || IGNORE_DEFAULT_PATHS)
			return null;
		try {
			final Location installLocation = Platform.getInstallLocation();
			if (installLocation == null)
				return null;
			final String installPath = installLocation.getURL().getPath();
			// URL paths are percent-encoded, so "%20" must become a space before the path is used
			// as a file name.
			final String utf8Path = URLDecoder.decode(installPath, "UTF-8");
			return new File(utf8Path).getPath();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param paths
	 *            An array of the paths to search for LM-X feature files.
	 * @throws UnsupportedOperationException
	 *             always.
	 * 
	 * @deprecated This method <b>must not be used</b>.
	 */
	@Deprecated
	public static List<FeatureInfo> getAvailableFeatures(String[] paths) {
		throw new UnsupportedOperationException("This feature is not supported any more by LM-X and will be removed in the next version.");
	}

	protected void verifyBundleSignature() throws LicenseException {
		try {
			final File bundleLocation = LicenseUtils.getBundleLocation("com.syvilia.licmgmt");
			final JarSignatureVerifier verifier = new JarSignatureVerifier(bundleLocation);
			if (!verifier.isSigned()) {
				LicenseExceptionHelper.throwLicenseException("Verification error, Signature is unsigend", true, true);
			}
		} catch (IOException | SecurityException e) {
			LicenseExceptionHelper.throwLicenseException(e.getMessage(), true, true);
		}
	}

	public boolean isPersonalLicense() throws LicenseException {
		assertFeatureEnabled();
		try {
			return this.instance.isPersonalLicense();
		} catch (final BasicLicenseException e) {
			LicenseExceptionHelper.throwLicenseException(e.getMessage(), true, true);
			// The return is reached only if the helper returns instead of throwing.
			return false;
		}
	}
	
	public boolean featureWillExpireWithDays(int days) throws LicenseException {
		assertFeatureEnabled();
		try {
			return this.instance.featureWillExpireWithDays(days);
		} catch (final BasicLicenseException e) {
			LicenseExceptionHelper.throwLicenseException(e.getMessage(), true, true);
			return false;
		}
	}

	public void checkLicense() throws LicenseException {
		assertFeatureEnabled();
		try {
			this.instance.checkLicense();
		} catch (final BasicLicenseException e) {
			LicenseExceptionHelper.throwLicenseException(e.getMessage(), false, true);
		}
	}

	public FeatureInfo getLicenseDetails() throws LicenseException {
		// implementation hint: we don't use assertFeatureEnabled() first because
		// the feature might be disabled, but we still want to return a feature
		// info object!
		if (!isFeatureEnabled()) {
			// A disabled feature still gets an info object instead of an exception.
			return new FeatureInfo(BasicFeatureInfo.createDisabledFeatureInfo(this.featureSpecCode));
		}
		// This is still needed: the manager is null if the feature was enabled after construction.
		assertFeatureEnabled();
		try {
			final BasicFeatureInfo info = this.instance.getLicenseDetails();
			return new FeatureInfo(info);
		} catch (final BasicLicenseException e) {
			LicenseExceptionHelper.throwLicenseException(e.getMessage(), true, true);
			return null;
		}
	}

	public boolean isNodeLocked() throws LicenseException {
		assertFeatureEnabled();
		try {
			return this.instance.isNodeLocked();

		} catch (BasicLicenseException ex) {
			LicenseExceptionHelper.throwLicenseException(ex.getMessage(), true, true);
			return false;
		}
	}

	public void releaseLicense() throws LicenseException {
		assertFeatureEnabled();
		try {
			this.instance.releaseLicense();
		} catch (BasicLicenseException ex) {
			// A fixed message replaces the one from the caught exception.
			LicenseExceptionHelper.throwLicenseException("Cannot release License", true, true);
		}
	}

	public boolean isExpired() throws LicenseException {
		assertFeatureEnabled();
		return this.instance.isExpired();
	}

	@Override
	public String toString() {
		// The manager is null for a feature that was disabled at construction.
		return this.instance == null ? this.featureSpecCode : this.instance.toString();
	}

	private void assertFeatureEnabled() throws LicenseException {
		// The disabled check comes first, so a disabled feature reports "disabled" even when the
		// manager is null.
		if (!isFeatureEnabled())
			LicenseExceptionHelper.throwLicenseException("License is disabled", false, true);
		if (this.instance == null)
			LicenseExceptionHelper.throwLicenseException("License was disabled and is now enabled; please restart.", true, true);
	}

	private boolean isFeatureEnabled() {
		// This is read on every call, so preference changes take effect without creating a new
		// manager.
		return LicensePreferences.isLicenseEnabled(this.featureSpecCode);
	}

	/**
	 * Delegates to {@link LicenseUtils#convertEclipseToLicenseVersion(String)}.
	 */
	public static String convertEclipseToLicenseVersion(final String pluginVersion) {
		return LicenseUtils.convertEclipseToLicenseVersion(pluginVersion);
	}
	
	/**
	 * Delegates to {@link LicenseUtils#convertOsgiToLicenseVersion(org.osgi.framework.Bundle)}.
	 */
	public static String convertOsgiToLicenseVersion(final Bundle bundle) {
		return LicenseUtils.convertOsgiToLicenseVersion(bundle);
	}

	public void borrowLicense(int hoursToBorrow) throws LicenseException {
		assertFeatureEnabled();
		try {
			this.instance.borrowLicense(hoursToBorrow);
		} catch (BasicLicenseException ex) {
			LicenseExceptionHelper.throwLicenseException(ex.getMessage(), true, true);
			return;
		}
	}
}
