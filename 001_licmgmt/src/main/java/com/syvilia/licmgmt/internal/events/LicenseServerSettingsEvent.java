package com.syvilia.licmgmt.internal.events;

import com.syvilia.licmgmt.ServerSettings;

/**
 * Represents the change of the used license server and port.<br>
 * See {@link ServerSettings}
 */
public class LicenseServerSettingsEvent extends LicenseSettingsEvent {
	
	private final ServerSettings newServerSettings;

	private LicenseServerSettingsEvent(final ServerSettings newServerSettings) {
		// Carries no feature id. String.valueOf turns null settings into the text "null" instead
		// of throwing.
		super("License Server", String.valueOf(newServerSettings)); //$NON-NLS-1$
		this.newServerSettings = newServerSettings;
	}

	public ServerSettings getNewServerSettings() {
		return newServerSettings;
	}

	/**
	 * Creates a server-settings change event with the new value.
	 * @param newServerSettings - the after this change used settings.
	 * @return The created Event.
	 */
	public static LicenseEvent create(ServerSettings newServerSettings) {
		return new LicenseServerSettingsEvent(newServerSettings);
	}
}
