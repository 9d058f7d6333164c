package com.syvilia.licmgmt.core.lm;

import com.syvilia.licmgmt.core.BasicFeatureInfo;
import com.syvilia.licmgmt.core.BasicLicenseException;
import com.syvilia.licmgmt.core.LoggingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * An abstract licence manager
 *
 *
 */
public abstract class AbstractLicenseManager {

	/**
	 * This must stay a compile-time constant, because getUserHomePath is reached through
	 * LoggingHelper while this class is still initializing.
	 */
	private static final String USER_HOME_SYVILIA_FOLDER = ".SYVILIA";

	public static final String YLM_CONFIG_PATH_PROPERTY = "ylm.config.path";

	private static final String YLM_PROPERTY_FILE = "ylm.properties";

	protected static final String PROPERTY_DISABLED = "0";

	protected static final String PROPERTY_ENABLED = "1";

	public static final int YLM_DEFAULT_TRIAL_DAYS = 30;

	public static enum YLM_PROPERTY {
		ENABLE_AUTO_BORROWING("ylm.enable.auto.borrowing", PROPERTY_DISABLED),
		DISABLE_TRIAL("ylm.disable.trial", PROPERTY_DISABLED),
		SERVER_PATH("ylm.server.path", ""),
		ENABLE_AUTO_DISCOVERY("ylm.enable.auto.server.discovery", PROPERTY_DISABLED);

		private final String key;
		private final String defaultValue;

		private YLM_PROPERTY(String key, String defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * If you set {@code IGNORE_DEFAULT_PATHS} to true, the
	 * default locations (cwd, userhome) for retrieving the license files are not used
	 * and the paths must be given explicitly.
	 */
	private static final Boolean IGNORE_DEFAULT_PATHS = false;

	/**
	 * Loaded once at class initialization. Edits to the file take effect only in a new JVM.
	 */
	private static Properties properties = loadProperties();

	public static String[] getLicensePaths(String... paths) {
		List<String> result = getDefaultPaths();
		addAdditionalPathsWithoutDuplicates(result,paths);
		return result.toArray(new String[result.size()]);
	}

	protected static void addAdditionalPathsWithoutDuplicates(List<String> result, String... paths) {
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			if (path != null) {
				String p = path;
				// Only one trailing separator is removed, so "/x/" and "/x" count as the same
				// path.
				if (p.endsWith(File.separator)) {
					p = p.substring(0, p.length()-File.separator.length());
				}
				if (!result.contains(p)) {
					// Each extra path is inserted at the front. getLicensePaths("a", "b") yields
					// [b, a, cwd, home], with later arguments ahead of earlier ones and all ahead
					// of the defaults.
					result.add(0, p);
				}
			}
		}
	}

	protected static List<String> getDefaultPaths() {
		String cwd = getCurrentWorkingDirectoryPath();
		String userhome = getUserHomePath();
		List<String> result = new ArrayList<String>(4);
		if (cwd != null) {
			result.add(cwd);
		}
		// userhome here already ends in the .SYVILIA folder. It is added only when it differs from
		// cwd, to avoid listing the same directory twice.
		if (userhome != null && !userhome.equals(cwd)) {
			result.add(userhome);
		}
		return result;
	}

	public static String getCurrentWorkingDirectoryPath() {
		if (IGNORE_DEFAULT_PATHS) {
			return null;
		}
		// The absolute path of "" is the process working directory. It ends in a separator only at
		// a root, so "/" becomes "".
		String result = new File("").getAbsolutePath();
		if (result != null && !result.isEmpty() && result.endsWith(File.separator)) {
			result = result.substring(0, result.length()-File.separator.length());
		}
		return result;
	}

	public static String getUserHomePath() {
		if (IGNORE_DEFAULT_PATHS) {
			return null;
		}
		String result = System.getProperty("user.home");
		if (result == null || result.isEmpty()) {
			return null;
		}
		// Avoids a doubled separator when user.home already ends with one.
		if (result.endsWith(File.separator)) {
			return result + USER_HOME_SYVILIA_FOLDER;
		} else {
			return result + File.separator + USER_HOME_SYVILIA_FOLDER;
		}
	}

	protected String[] licensePaths;

	protected String featureSpecCode;

	protected String featureSpecVersion;

	private String[] additionalLicenseFilePaths;

	protected AbstractLicenseManager(String[] additionalLicenseFilePaths, String featureSpecCode, String featureSpecVersion) {
		if (featureSpecCode == null) {
			throw new IllegalArgumentException("Feature spec code must not be null.");
		}
		if (featureSpecVersion == null) {
			throw new IllegalArgumentException("Feature spec version must not be null.");
		}
		this.additionalLicenseFilePaths = additionalLicenseFilePaths;
		// License paths are fixed here from the raw extra paths. Later changes to the array are
		// not seen in licensePaths.
		this.licensePaths = getLicensePaths(additionalLicenseFilePaths);
		this.featureSpecCode = featureSpecCode;
		this.featureSpecVersion = featureSpecVersion;
	}

	protected abstract void loadLicense() throws BasicLicenseException;

	/**
	 * Checks the authenticity of the license.
	 *
	 * @deprecated toBeRemoved
	 * @throws BasicLicenseException
	 *             a license exception with detailed information
	 */
	@Deprecated
	public abstract void checkLicense() throws BasicLicenseException;

	/**
	 * Checks if the license is a personal license.
	 *
	 * @return true if the license is a personal license
	 * @throws BasicLicenseException
	 *             a license exception with detailed information
	 */
	public abstract boolean isPersonalLicense() throws BasicLicenseException;

	/**
	 * Checks if the license is node locked.
	 *
	 * @return true if the license is node locked
	 * @throws BasicLicenseException
	 *             a license exception with detailed information
	 */
	public abstract boolean isNodeLocked() throws BasicLicenseException;

	/**
	 * Checks if the feature will expire within the given number of days.
	 *
	 * @throws BasicLicenseException
	 *             a license exception with detailed information
	 */
	public abstract boolean featureWillExpireWithDays(int day) throws BasicLicenseException;

	/**
	 * Endusers must release floating network licenses on time. <br>
	 * Load a network license returns a handler for the application. This handle
	 * must be released, when application will terminate.
	 *
	 * @throws BasicLicenseException
	 *             a license exception with detailed information
	 */
	public abstract void releaseLicense() throws BasicLicenseException;

	/**
	 * Retrieve the license details.
	 *
	 * @return LicenseDetail all licensed information.
	 * @throws BasicLicenseException
	 *             a license exception with detailed information
	 */
	public abstract BasicFeatureInfo getLicenseDetails() throws BasicLicenseException;

	/**
	 *
	 * @return true if the license is expired
	 */
	public abstract boolean isExpired();

	/**
	 *
	 * @return the time as int when the license will expire.
	 */
	public abstract int getExpireTime();

	/**
	 *
	 * @return true if the license is checked out
	 */
	public abstract boolean isCheckedOut();

	/**
	 * Only used for network license (concurrent use/floating licenses) with
	 * borrow version
	 *
	 * @param hours the hours to borrow
	 * @throws BasicLicenseException
	 *
	 */
	public abstract void borrowLicense(int hours) throws BasicLicenseException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [featureSpecCode=" + featureSpecCode + ", featureSpecVersion="
				+ featureSpecVersion + ", licensePaths=" + Arrays.toString(licensePaths) + "]";
	}

	public String getFeatureSpecCode() {
		return featureSpecCode;
	}

	public String getFeatureSpecVersion() {
		return featureSpecVersion;
	}

	public String[] getAdditionalLicenseFilePaths() {
		return additionalLicenseFilePaths;
	}

	public static String getPropertyValue(YLM_PROPERTY property) {
		String value = readPropertyValue(property);
		// An empty value counts as unset and falls back to the enum default.
		if (value == null || value.isEmpty()) {
			return property.getDefaultValue();
		}
		return value;
	}

	public static String getPropertyValue(YLM_PROPERTY property, String myDefaultValue) {
		String value = readPropertyValue(property);
		if (value == null || value.isEmpty()) {
			return myDefaultValue;
		}
		return value;
	}

	public static boolean isAutoBorrowingEnabled() {
		String autoBorrowing = getPropertyValue(YLM_PROPERTY.ENABLE_AUTO_BORROWING);
		// Only the exact value "1" enables the option, so "true" or "yes" leave it disabled.
		if (PROPERTY_ENABLED.equals(autoBorrowing)) {
			return true;
		}
		return false;
	}

	public static boolean isTrialEnabled() {
		String disableTrial = getPropertyValue(YLM_PROPERTY.DISABLE_TRIAL);
		// The property is inverted. Trial stays enabled unless DISABLE_TRIAL is exactly "1".
		if (PROPERTY_ENABLED.equals(disableTrial)) {
			return false;
		}
		return true;
	}

	public static boolean isAutoServerDiscoveryEnabled() {
		String autoDiscovery = getPropertyValue(YLM_PROPERTY.ENABLE_AUTO_DISCOVERY);
		return PROPERTY_ENABLED.equals(autoDiscovery);
	}

	private static String readPropertyValue(YLM_PROPERTY property) {
		String key = property.getKey();
		// 1. environment variables
		try {
			String propertyValue = System.getenv(key);
			if (propertyValue != null) {
				return propertyValue;
			}
		} catch (SecurityException e) {
			LoggingHelper.warn("Searching for property '%s' in environment variables failed with a %s: %s", key, e.getClass().getName(), e.getMessage());
		}
		// 2. system properties
		try {
			String propertyValue = System.getProperty(key);
			if (propertyValue != null) {
				return propertyValue;
			}
		} catch (SecurityException e) {
			LoggingHelper.warn("Searching for property '%s' in System properties failed with a %s: %s", key, e.getClass().getName(), e.getMessage());
		}
		// 3. property file
		String propertyValue = properties.getProperty(key);
		if (propertyValue != null) {
			return propertyValue;
		}
		return null;
	}

	protected static Properties loadProperties() {
		Properties result = new Properties();

		File propertyFile = loadPropertyFile();
		if (propertyFile.exists()) {
			try (InputStream inputStream = new FileInputStream(propertyFile)) {
				result.load(inputStream);
				LoggingHelper.debug("Properties loaded from file: %s", propertyFile.getAbsolutePath());
			} catch (IOException e) {
				LoggingHelper.error("%s thrown when loading properties: %s", e.getClass().getName(), e.getMessage());
				// On a read error any partly loaded entries are discarded, so every property falls
				// back to its default.
				return new Properties();
			}
		} else {
			LoggingHelper.debug("Property file does not exist: %s", propertyFile.getAbsolutePath());
		}

		return result;
	}

	protected static File loadPropertyFile() {
		// Without ylm.config.path the file is looked up relative to the process working directory.
		// That path is read from system properties only, not from the environment.
		String cwd = ".";
		final String configPath = System.getProperty(YLM_CONFIG_PATH_PROPERTY);
		if (configPath != null && !configPath.isEmpty()) {
			cwd = configPath;
		}
		return new File(cwd, YLM_PROPERTY_FILE);
	}


}
