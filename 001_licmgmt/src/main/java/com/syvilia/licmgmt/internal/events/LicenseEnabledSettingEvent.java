package com.syvilia.licmgmt.internal.events;

/**
 * Represents the change in whether a license is enabled or disabled.
 * @see License
 * @see ILicenseManager
 */
public class LicenseEnabledSettingEvent extends LicenseSettingsEvent {
	
	private final boolean enabled;

	/**
	 * Private, so instances come only from create, which returns the LicenseEvent supertype. The
	 * text reads, for example, "Setting 'In Use' changed to: 'true'".
	 */
	private LicenseEnabledSettingEvent(String featureId, boolean enabled) {
		super("In Use", String.valueOf(enabled), featureId); //$NON-NLS-1$
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}


	/**
	 * Creates a enabled-state change event with the new value.
	 * @param enabledState - whether the license should be enabled after this change
	 * @param featureId - the feature to which the ILicenseManager which should trigger the event is receiving warnings
	 * @return The created Event.
	 */
	public static LicenseEvent create(String featureId, boolean enabledState) {
		return new LicenseEnabledSettingEvent(featureId, enabledState);
	}
}
