/*
 * Builds error events from a LicenseManager. Each factory puts a fixed label in front of a message
 * read from the manager and tags the event with the manager's feature id. Checkout and heartbeat
 * failures use the simple error message, while dongle and expiry failures use the status message.
 */
package com.syvilia.licmgmt.internal.events;

import com.syvilia.licmgmt.internal.LicenseManager;

/**
 * Used to represent an error such as an exception.<br>
 * @see LmxException
 */
public class LicenseErrorEvent extends LicenseEvent {

	/**
	 * Private, so instances come only from the static factories below.
	 */
	private LicenseErrorEvent(String text, String featureId) {
		super(text, featureId);
	}

	public static LicenseEvent createForFailedCheckout(LicenseManager licenseManager) {
		// For example, a simple error message 'Feature not found' gives the text 'Checkout failed:
		// Feature not found'.
		String result = new StringBuilder().append("Checkout failed: ").append(licenseManager.getSimpleErrorMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, licenseManager.getFeatureId());
	}

	public static LicenseEvent createForLastFailedHeartbeat(LicenseManager licenseManager) {
		String result = new StringBuilder().append("License Server connection lost: ").append(licenseManager.getSimpleErrorMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, licenseManager.getFeatureId());
	}

	public static LicenseEvent createForFailedDongle(LicenseManager licenseManager) {
		String result = new StringBuilder().append("Dongle failure: ").append(licenseManager.getStatusMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, licenseManager.getFeatureId());
	}

	public static LicenseEvent createForExpiredFeature(LicenseManager licenseManager) {
		String result = new StringBuilder().append("License expired: ").append(licenseManager.getStatusMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, licenseManager.getFeatureId());
	}
}
