/*
 * Turns a setting name and value into text such as "Setting 'In Use' changed to: 'true'"; the
 * two-argument form leaves featureId null.
 */
package com.syvilia.licmgmt.internal.events;

public abstract class LicenseSettingsEvent extends LicenseEvent {

	protected LicenseSettingsEvent(String setting, String value, String featureId) {
		super("Setting '" + setting + "' changed to: '" + value + "'", featureId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	
	protected LicenseSettingsEvent(String setting, String value) {
		this(setting, value, null);
	}
}
