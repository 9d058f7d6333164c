package com.syvilia.licmgmt.internal.preferences;

import com.syvilia.licmgmt.core.BasicLicenseManager;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * This is the preference initializer for the syvilia license properties
 *
 */
public class LicensePreferencesInitializer extends AbstractPreferenceInitializer implements ILicensePreferences {

	/**
	 * Initialization of the defaults
	 */
	public void initializeDefaultPreferences() {
		initLicenseServerPreferences();
	}

	/**
	 * Initialize the default values of the floating license server settings
	 */
	private void initLicenseServerPreferences() {
		// The default scope gets the externally supplied host and port when they are available,
		// and the empty defaults otherwise. The enabled default is not set here, so reading it
		// falls back to false.
		BasicLicenseManager.ServerSettings extServerSettings = BasicLicenseManager.getServerSettings();
		if (extServerSettings == null || extServerSettings == BasicLicenseManager.ServerSettings.NOT_AVAILABLE) {
			LicensePreferences.setLicenseServerAddressDefault(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS_DEFAULT);
			LicensePreferences.setLicenseServerPortDefault(PREF_KEY_FLOATING_LICENSE_SERVER_PORT_DEFAULT);
		} else {
			LicensePreferences.setLicenseServerAddressDefault(extServerSettings.getHost());
			LicensePreferences.setLicenseServerPortDefault(extServerSettings.getPort());
		}

	}

}
