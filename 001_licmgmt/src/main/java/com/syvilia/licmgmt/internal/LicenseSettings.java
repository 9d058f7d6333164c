/*
 * Resolves license configuration values and the license server settings for the rest of the
 * package. A value is looked up in environment variables first, then in Java system properties,
 * then in a properties file that is read at most once and cached; a missing or empty value falls
 * back to the property's default. Server settings are resolved lazily from the LMX_LICENSE_PATH
 * variable or the SERVER_PATH property and cached until clear() is called. setServerSettings
 * rejects changes while external settings are cached, and it posts a change event only when the
 * normalized value differs. The cached fields have no synchronization.
 */
package com.syvilia.licmgmt.internal;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.ServerSettings;
import com.syvilia.licmgmt.internal.events.LicenseServerSettingsEvent;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class LicenseSettings implements ILicenseSettings {

	private static final String LMX_LICENSE_PATH = "LMX_LICENSE_PATH";
	private Properties properties;
	private ServerSettings serverSettings;

	/**
	 * loadProperties never returns null, so even an empty result from a missing or unreadable file
	 * is cached and the file is not read again.
	 */
	private Properties getProperties() {
		if (properties == null) {
			properties = loadProperties();
		}
		return properties;
	}

	private Properties loadProperties() {
		Properties properties = new Properties();
		File propertyFile = getPropertyFile();
		// A missing file is not an error: the empty Properties is returned, so every lookup falls
		// through to environment, system properties or defaults.
		if (propertyFile.exists()) {
			LoggingHelper.debug("Trying to load properties file %s.", propertyFile.getPath());
			FileReader reader = null;
			try {
				reader = new FileReader(propertyFile);
				properties.load(reader);
				LoggingHelper.debug("Properties loaded from file: %s", propertyFile.getAbsolutePath());
				if (!properties.isEmpty()) {
					LoggingHelper.debug("Found the following property sets in file '%s': %s",
							propertyFile.getAbsolutePath(), properties.toString());
				} else {
					LoggingHelper.debug("The properties file '%s' does not seem to contain any valid entries.",
							propertyFile.getAbsolutePath(), properties.toString());
				}
			} catch (IOException e) {
				// A fresh empty Properties is returned here, so any entries that Properties.load
				// read before failing are discarded.
				LoggingHelper.error("%s thrown when loading properties: %s", e.getClass().getName(), e.getMessage());
				return new Properties();
			} catch (IllegalArgumentException e) {
				LoggingHelper.error("%s thrown when loading properties: %s", e.getClass().getName(), e.getMessage());
				return new Properties();
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						LoggingHelper.error("Something went wrong while closing the stream (should not happen): %s",
								e.getMessage());
					}
			}
		} else {
			LoggingHelper.debug("Property file does not exist: %s", propertyFile.getAbsolutePath());
		}
		return properties;
	}

	private File getPropertyFile() {
		String defaultPath = ".";
		String configPath = System.getProperty(YLM_CONFIG_PATH_PROPERTY);
		// An empty config path counts as unset, so both null and "" resolve the file against "."
		// (the working directory).
		String path = configPath == null || configPath.isEmpty() ? defaultPath : configPath;
		return new File(path, YLM_PROPERTY_FILE);
	}

	/**
	 * Precedence is environment variable, then system property, then file, all under the same key.
	 * A SecurityException from either of the first two is logged and the lookup moves on, and null
	 * is returned only when no source has the key.
	 */
	private String readPropertyValue(ILicenseSettings.YLM_PROPERTY property) {
		String key = property.getKey();
		try {
			String envValue = System.getenv(key);
			if (envValue != null) {
				return envValue;
			}
		} catch (SecurityException e) {
			LoggingHelper.warn("Searching for property '%s' in environment variables failed with a %s: %s", key,
					e.getClass().getName(), e.getMessage());
		}
		try {
			String systemValue = System.getProperty(key);
			if (systemValue != null) {
				return systemValue;
			}
		} catch (SecurityException e) {
			LoggingHelper.warn("Searching for property '%s' in System properties failed with a %s: %s", key,
					e.getClass().getName(), e.getMessage());
		}
		String propertiesValue = getProperties().getProperty(key);
		if (propertiesValue != null) {
			return propertiesValue;
		}
		return null;
	}

	private String getPropertyValue(ILicenseSettings.YLM_PROPERTY property) {
		String propertyValue = readPropertyValue(property);
		// An empty string from any source also yields the default, so a value cannot be blanked by
		// setting it to "".
		if (propertyValue == null || propertyValue.isEmpty())
			return property.getDefaultValue();
		else
			return propertyValue;
	}

	@Override
	public boolean isAutoBorrowingEnabled() {
		String autoBorrowing = getPropertyValue(YLM_PROPERTY.ENABLE_AUTO_BORROWING);
		// Only the exact string "1" enables auto-borrowing; "true" or " 1" do not.
		if ("1".equals(autoBorrowing)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isTrialEnabled() {
		// The logic is inverted: the trial stays enabled unless DISABLE_TRIAL is exactly "1".
		String disableTrial = getPropertyValue(YLM_PROPERTY.DISABLE_TRIAL);
		if ("1".equals(disableTrial)) {
			return false;
		}
		return true;
	}

	private ServerSettings loadExternalServerSettings() {
		// This is read straight from the environment with no system-property or file fallback, and
		// it takes precedence over SERVER_PATH when it yields usable settings.
		String lmxLicensePath = System.getenv(LMX_LICENSE_PATH);
		if (lmxLicensePath != null && !lmxLicensePath.isEmpty()) {
			ServerSettings server = ServerSettings.createFrom(lmxLicensePath, true);
			if (server != ServerSettings.NOT_AVAILABLE) {
				return server;
			}
		}

		String serverPath = getPropertyValue(ILicenseSettings.YLM_PROPERTY.SERVER_PATH);
		if (serverPath != null && !serverPath.isEmpty()) {
			ServerSettings server = ServerSettings.createFrom(serverPath, true);
			if (server != ServerSettings.NOT_AVAILABLE) {
				return server;
			}
		}

		// NOT_AVAILABLE is not null, so getServerSettings caches it like any other result.
		return ServerSettings.NOT_AVAILABLE;
	}

	@Override
	public ServerSettings getServerSettings() {
		// After the first call the environment is not consulted again until clear() resets the
		// field.
		if (serverSettings == null) {
			serverSettings = loadExternalServerSettings();
		}
		return serverSettings;
	}

	public void setServerSettings(ServerSettings newServerSettings) {
		if (newServerSettings == null) {
			throw new IllegalArgumentException("argument must not be null.");
		}
		// While the cached settings are external, every call throws, even one that passes
		// identical settings.
		if (serverSettings != null && serverSettings.isExternal()) {
			throw new IllegalArgumentException(
					"Server settings are unmodifieable because external server settings are set: " + serverSettings);
		}
		// Settings with a null or empty host become NOT_AVAILABLE before the comparison, so two
		// host-less settings compare equal and post no event.
		newServerSettings = withoutEmptyHost(newServerSettings);
		// On the first set the cached field may be null, and equals(null) is false, so that call
		// always stores the value and posts an event.
		if (!newServerSettings.equals(serverSettings)) {
			serverSettings = newServerSettings;
			((LicenseService) ILicenseService.INSTANCE)
					.postEvent(LicenseServerSettingsEvent.create(serverSettings));
		}
	}

	/**
	 * Only the server settings are reset; the cached properties file is kept, so the next
	 * getServerSettings re-reads the environment but not the file.
	 */
	public void clear() {
		serverSettings = null;
	}

	/**
	 * @return {@link ServerSettings#NOT_AVAILABLE} for settings without a host, else the settings
	 */
	private static ServerSettings withoutEmptyHost(ServerSettings settings) {
		return settings.getHost() == null || settings.getHost().isEmpty() ? ServerSettings.NOT_AVAILABLE : settings;
	}

	/**
	 * @return <code>true</code> if the preferences hold other settings than those in use: another license server
	 *         (unless external server settings are in force), or an enabled state not yet applied to a license manager.
	 */
	public boolean isRestartRequiredForChangedSettings() {
		// The preferred server is normalized the same way as in setServerSettings, so an empty
		// preferred host matches NOT_AVAILABLE in use.
		if (!getServerSettings().isExternal()
				&& !withoutEmptyHost(LicensePreferences.getLicenseServer()).equals(getServerSettings())) {
			return true;
		}
		// Any single manager whose enabled state differs from its stored preference is enough to
		// return true.
		for (ILicenseManager licenseManager : ILicenseService.INSTANCE.getAllLicenseManagers()) {
			if (licenseManager.isEnabled() != LicensePreferences.isLicenseEnabled(licenseManager.getFeatureId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getDaysToNotifySoonExpiringLicenses() {
		// A non-numeric value, or a null default, makes parseInt throw NumberFormatException,
		// which is not caught here.
		return Integer.parseInt(getPropertyValue(YLM_PROPERTY.DAYS_TO_NOTIFY_EXPIRING_LICENSES));
	}

}
