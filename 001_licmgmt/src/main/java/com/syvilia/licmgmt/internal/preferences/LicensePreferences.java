package com.syvilia.licmgmt.internal.preferences;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.ServerSettings;
import com.syvilia.licmgmt.internal.LicenseManagementActivator;
import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.internal.LoggingHelper;
import com.syvilia.licmgmt.internal.events.LicenseEnabledSettingEvent;
import com.syvilia.licmgmt.internal.events.LicenseNotificationSettingEvent;
import com.syvilia.licmgmt.internal.utils.SerializeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class LicensePreferences implements ILicensePreferences {

	public static boolean isLicenseNotification(String licenseFeatureID) {
		return isPrefEnabled(licenseFeatureID, getLicenseNotification(), isLicenseNotificationDefault());
	}

	public static boolean isLicenseEnabled(String licenseFeatureID) {
		return isPrefEnabled(licenseFeatureID, getLicenseEnabled(), isLicenseEnabledDefault());
	}

	/**
	 * An ID that is missing, or that maps to something other than a Boolean, yields the given
	 * default.
	 */
	private static boolean isPrefEnabled(String licenseFeatureID, Map<String, Boolean> prefMap,
			boolean defaultValue) {
		Object value = prefMap.get(licenseFeatureID);
		if (value instanceof Boolean) {
			return (boolean) value;
		}
		return defaultValue;
	}

	/**
	 * @return The map of license features and their notification preference
	 */
	public static Map<String, Boolean> getLicenseNotification() {
		return getPrefMap(LicensePreferences.PREF_KEY_LICENSE_NOTIFICATION, isLicenseNotificationDefault());
	}

	/**
	 * @return The map of license features and their enabled preference
	 */
	public static Map<String, Boolean> getLicenseEnabled() {
		// IDs listed under the disabled key are read with default false, so each maps to true and
		// then inverts to false. For example, a stored "a,b" reads as {a=true, b=true} and is
		// returned as {a=false, b=false}.
		Map<String, Boolean> licenseFeaturesIDsDisabled = getPrefMap(LicensePreferences.PREF_KEY_LICENSE_DISABLED,
				!isLicenseEnabledDefault());
		Map<String, Boolean> licenseFeaturesIDsEnabled = invertBooleanMap(licenseFeaturesIDsDisabled,
				!isLicenseEnabledDefault());
		return licenseFeaturesIDsEnabled;
	}

	/**
	 * Returns an empty map only when no scope holds the key. Callers then fall back to the default
	 * for every ID.
	 */
	private static Map<String, Boolean> getPrefMap(String prefKey, boolean defaultValue) {
		String serializedPrefValue = LicensePreferences.getPrefValue(prefKey);
		if (serializedPrefValue != null) {
			return SerializeUtils.deserialize(serializedPrefValue, defaultValue);
		} else {
			return Collections.emptyMap();
		}
	}

	// Looks up the value in the instance, configuration and default scope, in this order
	private static String getPrefValue(String prefKey) {
		String instanceValue = getInstancePreferenceNode().get(prefKey, null);
		if (instanceValue != null) {
			return instanceValue;
		}

		String configurationValue = getConfigurationPreferenceNode().get(prefKey, null);
		if (configurationValue != null) {
			return configurationValue;
		}

		// Null only when none of the three scopes has the key.
		return getDefaultPreferenceNode().get(prefKey, null);
	}

	/**
	 * @return The default enabled state. If no value is stored for a license-feature ID,
	 *         {@link #isLicenseEnabled(String)} returns this default value.
	 */
	public static boolean isLicenseEnabledDefault() {
		return true;
	}

	/**
	 * @return The default notification state.
	 */
	public static boolean isLicenseNotificationDefault() {
		return PREF_KEY_LICENSE_NOTIFICATION_DEFAULT;
	}

	/**
	 * Sets the preference map that contains notification settings. Effectively saves changes to preferences
	 * persistently.
	 *
	 * @param licenseFeatureIDsNotification
	 *            the licenseFeatureIDsNotification to set
	 */
	public static void setLicenseNotification(Map<String, Boolean> licenseFeatureIDsNotification) {
		setPrefMap(LicensePreferences.PREF_KEY_LICENSE_NOTIFICATION, licenseFeatureIDsNotification,
				isLicenseNotificationDefault());
	}

	/**
	 * Sets the preference map that contains enabled settings. Effectively saves changes to preferences persistently.
	 *
	 * @param licenseFeatureIDsEnabled
	 *            the enabled settings to set (stored as disabled values)
	 */
	public static void setLicenseEnabled(Map<String, Boolean> licenseFeatureIDsEnabled) {
		// With the enabled default true, {a=false, b=true} becomes {a=true, b=false}. Serialize
		// then writes only "a", because only true differs from the disabled default false.
		Map<String, Boolean> licenseFeatureIDsDisabled = invertBooleanMap(licenseFeatureIDsEnabled,
				isLicenseEnabledDefault());
		setPrefMap(LicensePreferences.PREF_KEY_LICENSE_DISABLED, licenseFeatureIDsDisabled, !isLicenseEnabledDefault());
	}

	/**
	 * Sets the notification state of one license feature and posts a {@link LicenseNotificationSettingEvent} if it
	 * changed.
	 */
	public static void setLicenseNotification(String licenseFeatureID, Boolean notification) {
		// The old value is read before writing so that an event is posted only on a real change.
		// The copy into a HashMap is needed because getPrefMap may return the immutable
		// Collections.emptyMap.
		boolean oldValue = isLicenseNotification(licenseFeatureID);
		Map<String, Boolean> licenseFeatureIDsNotification = new HashMap<String, Boolean>(getLicenseNotification());
		// A null value is omitted by serialize, so the ID reverts to the default.
		licenseFeatureIDsNotification.put(licenseFeatureID, notification);
		setLicenseNotification(licenseFeatureIDsNotification);

		boolean newValue = isLicenseNotification(licenseFeatureID);
		if (oldValue != newValue) {
			((LicenseService) ILicenseService.INSTANCE)
					.postEvent(LicenseNotificationSettingEvent.create(licenseFeatureID, newValue));
		}
	}

	/**
	 * Sets the enabled state of one license feature and applies it to its license manager, if there is one. A
	 * checked-out license cannot be disabled before a restart. Posts a {@link LicenseEnabledSettingEvent} if the
	 * state changed.
	 */
	public static void setLicenseEnabled(String licenseFeatureID, Boolean enabled) {
		boolean oldValue = isLicenseEnabled(licenseFeatureID);
		Map<String, Boolean> licenseFeatureIDsEnabled = new HashMap<String, Boolean>(getLicenseEnabled());
		licenseFeatureIDsEnabled.put(licenseFeatureID, enabled);
		setLicenseEnabled(licenseFeatureIDsEnabled);

		// The value is re-read from the preferences rather than taken from the argument, so a null
		// argument resolves to the default.
		boolean newValue = isLicenseEnabled(licenseFeatureID);
		for (ILicenseManager licenseManager : ILicenseService.INSTANCE.getAllLicenseManagers()) {
			if (licenseManager.getFeatureId().equals(licenseFeatureID) && licenseManager.isEnabled() != newValue) {
				// The preference is already saved at this point. If the manager refuses the
				// change, the refusal is only logged and the stored value is kept.
				try {
					((LicenseManager) licenseManager).setEnabled(newValue);
				} catch (IllegalStateException e) {
					LoggingHelper.info("License feature %s stays enabled until restart: %s", licenseFeatureID,
							e.getMessage());
				}
			}
		}
		// The event follows the stored preference, so it is posted even when a manager refused the
		// change.
		if (oldValue != newValue) {
			((LicenseService) ILicenseService.INSTANCE)
					.postEvent(LicenseEnabledSettingEvent.create(licenseFeatureID, newValue));
		}
	}

	/**
	 * Inverses the values in the provided map
	 *
	 * @param booleanMap
	 *            The map to inverse
	 * @return The inverted map
	 */
	private static Map<String, Boolean> invertBooleanMap(Map<String, Boolean> booleanMap, boolean defaultValue) {
		Map<String, Boolean> invertedMap = new HashMap<String, Boolean>();
		for (String key : booleanMap.keySet()) {
			Boolean currentValue = booleanMap.get(key);
			Boolean invertedValue;
			if (currentValue == null) {
				invertedValue = !defaultValue;
			} else {
				invertedValue = !currentValue;
			}
			invertedMap.put(key, invertedValue);
		}
		return invertedMap;
	}

	private static void setPrefMap(String key, Map<String, Boolean> prefMap, boolean defaultValue) {
		if (prefMap == null) {
			throw new IllegalArgumentException("Argument must not be null"); //$NON-NLS-1$
		}
		// Null means every entry equals the default. The key is then removed from the instance
		// scope, so lookups fall through to the configuration and default scopes.
		String serializedMap = SerializeUtils.serialize(prefMap, defaultValue);
		if (serializedMap == null) {
			getInstancePreferenceNode().remove(key);
		} else {
			getInstancePreferenceNode().put(key, serializedMap);
		}
		flushPreferences(key);
	}

	private static IEclipsePreferences getInstancePreferenceNode() {
		return InstanceScope.INSTANCE.getNode(PREFERENCES_NODE);
	}

	private static IEclipsePreferences getConfigurationPreferenceNode() {
		return ConfigurationScope.INSTANCE.getNode(PREFERENCES_NODE);
	}

	private static IEclipsePreferences getDefaultPreferenceNode() {
		return DefaultScope.INSTANCE.getNode(PREFERENCES_NODE);
	}

	/**
	 * @return Returns the address of the floating license server
	 */
	public static String getLicenseServerAddress() {
		// With null contexts, the service searches its default scope order. Without a service,
		// only the constant default is returned.
		IPreferencesService prefService = Platform.getPreferencesService();
		if (prefService != null) {
			return prefService.getString(PREFERENCES_NODE, PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS,
					getLicenseServerAddressDefault(), null);
		}
		return getLicenseServerAddressDefault();
	}

	/**
	 * @return Returns the default address of the floating license server
	 */
	public static String getLicenseServerAddressDefault() {
		return PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS_DEFAULT;
	}

	/**
	 * @param address
	 *            The address of the floating license server
	 */
	public static void setLicenseServerAddress(String address) {
		getInstancePreferenceNode().put(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS, address);
		flushPreferences(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS);
	}

	/**
	 * @param address
	 *            The default address of the floating license server
	 */
	public static void setLicenseServerAddressDefault(String address) {
		// flushPreferences always flushes the instance node, not the default node written here.
		getDefaultPreferenceNode().put(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS, address);
		flushPreferences(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS);
	}

	/**
	 * @return Returns the port of the floating license server
	 */
	public static String getLicenseServerPort() {
		IPreferencesService prefService = Platform.getPreferencesService();
		if (prefService != null) {
			return prefService.getString(PREFERENCES_NODE, PREF_KEY_FLOATING_LICENSE_SERVER_PORT,
					getLicenseServerPortDefault(), null);
		}
		return getLicenseServerPortDefault();
	}

	/**
	 * @return Returns the default port of the floating license server
	 */
	public static String getLicenseServerPortDefault() {
		return PREF_KEY_FLOATING_LICENSE_SERVER_PORT_DEFAULT;
	}

	/**
	 * @param port
	 *            The port of the floating license server
	 */
	public static void setLicenseServerPort(String port) {
		getInstancePreferenceNode().put(PREF_KEY_FLOATING_LICENSE_SERVER_PORT, port);
		flushPreferences(PREF_KEY_FLOATING_LICENSE_SERVER_PORT);
	}

	/**
	 * @param port
	 *            The default port of the floating license server
	 */
	public static void setLicenseServerPortDefault(String port) {
		getDefaultPreferenceNode().put(PREF_KEY_FLOATING_LICENSE_SERVER_PORT, port);
		flushPreferences(PREF_KEY_FLOATING_LICENSE_SERVER_PORT);
	}

	/**
	 * @return The license server (address, port and whether it is enabled) as stored in the preferences
	 */
	public static ServerSettings getLicenseServer() {
		// Stays false when no preferences service is available.
		boolean enabled = PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED_DEFAULT;
		IPreferencesService prefService = Platform.getPreferencesService();
		if (prefService != null) {
			enabled = prefService.getBoolean(PREFERENCES_NODE, PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED,
					PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED_DEFAULT, null);
		}
		return new ServerSettings(getLicenseServerAddress(), getLicenseServerPort(), enabled, false);
	}

	/**
	 * @return The default license server (address, port and whether it is enabled)
	 */
	public static ServerSettings getLicenseServerDefault() {
		IEclipsePreferences node = getDefaultPreferenceNode();
		// Reads only the default scope, so instance and configuration values are ignored.
		return new ServerSettings(node.get(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS, getLicenseServerAddressDefault()),
				node.get(PREF_KEY_FLOATING_LICENSE_SERVER_PORT, getLicenseServerPortDefault()),
				node.getBoolean(PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED, PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED_DEFAULT),
				false);
	}

	/**
	 * @param serverSettings
	 *            The license server (address, port and whether it is enabled) to store
	 */
	public static void setLicenseServer(ServerSettings serverSettings) {
		// All three values are written before a single flush. An error message names only the
		// enabled key, although all three are being saved.
		IEclipsePreferences node = getInstancePreferenceNode();
		node.put(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS, serverSettings.getHost());
		node.put(PREF_KEY_FLOATING_LICENSE_SERVER_PORT, serverSettings.getPort());
		node.putBoolean(PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED, serverSettings.isEnabled());
		flushPreferences(PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED);
	}

	/**
	 * A failed flush is logged, not thrown. The value stays set in memory.
	 */
	private static void flushPreferences(String key) {
		try {
			getInstancePreferenceNode().flush();
		} catch (BackingStoreException e) {
			LicenseManagementActivator.logErrorMessage("Failed to save setting '" + key + "': " + e.getMessage());
		}
	}

}
