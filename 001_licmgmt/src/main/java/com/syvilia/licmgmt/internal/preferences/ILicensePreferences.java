/*
 * Holds the preference node name, keys and default values for license settings, which
 * LicensePreferences and LicensePreferencesInitializer implement so they can use them unqualified.
 */
package com.syvilia.licmgmt.internal.preferences;

public interface ILicensePreferences {

	public static final String PREFERENCES_NODE = "com.syvilia.licmgmt"; //$NON-NLS-1$

	public static final String PREF_KEY_LICENSE_NOTIFICATION = "licenseNotification"; //$NON-NLS-1$

	/**
	 * Boxed Boolean; LicensePreferences.isLicenseNotificationDefault unboxes it when returning it.
	 */
	public static final Boolean PREF_KEY_LICENSE_NOTIFICATION_DEFAULT = Boolean.TRUE;

	/**
	 * Enabled states are stored inverted under this key, so only features switched off from the
	 * enabled default are written.
	 */
	public static final String PREF_KEY_LICENSE_DISABLED = "licenseDisabled"; //$NON-NLS-1$

	public static final boolean PREF_KEY_LICENSE_DISABLED_DEFAULT = false;

	public static final String PREF_KEY_FLOATING_LICENSE_SERVER_PORT = "floatingLicenseServerPort"; //$NON-NLS-1$

	public static final String PREF_KEY_FLOATING_LICENSE_SERVER_PORT_DEFAULT = ""; //$NON-NLS-1$

	public static final String PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS = "floatingLicenseServerAddress"; //$NON-NLS-1$

	public static final String PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS_DEFAULT = ""; //$NON-NLS-1$

	public static final String PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED = "floatingLicenseServerEnabled"; //$NON-NLS-1$

	public static final boolean PREF_KEY_FLOATING_LICENSE_SERVER_ENABLED_DEFAULT = false;

}
