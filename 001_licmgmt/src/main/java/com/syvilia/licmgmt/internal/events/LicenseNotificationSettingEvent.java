package com.syvilia.licmgmt.internal.events;

/**
 * Represents the change of a setting for showing/disabling warning notification.
 */
public class LicenseNotificationSettingEvent extends LicenseSettingsEvent {
	
	private boolean notificationEnabled;

	/**
	 * Public, unlike the constructors of the sibling setting events, so instances can be made
	 * without create. The text reads, for example, "Setting 'Notification' changed to: 'false'".
	 */
	public LicenseNotificationSettingEvent(String featureId, boolean enabled) {
		super("Notification", String.valueOf(enabled), featureId); //$NON-NLS-1$
		notificationEnabled = enabled;
	}

	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}
	
	/**
	 * Creates a notification-settings change event with the new value.
	 * @param enabled - whether the notifications should be enabled after this change
	 * @param featureId - the feature to which the ILicenseManager which will trigger the event is receiving warnings
	 * @return The created Event.
	 */
	public static LicenseEvent create(String featureId, boolean enabled) {
		return new LicenseNotificationSettingEvent(featureId, enabled);
	}
}
