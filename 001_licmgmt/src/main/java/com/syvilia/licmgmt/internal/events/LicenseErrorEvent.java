package com.syvilia.licmgmt.internal.events;

import com.syvilia.licmgmt.internal.LicenseManager;

/**
 * Used to represent an error such as an exception.<br>
 * @see LmxException
 */
public class LicenseErrorEvent extends LicenseEvent {

	private LicenseErrorEvent(String text, String featureId) {
		super(text, featureId);
	}

	public static LicenseEvent createForFailedCheckout(LicenseManager compertoLicenseManagerInternal) {
		String result = new StringBuilder().append("Checkout failed: ").append(compertoLicenseManagerInternal.getSimpleErrorMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, compertoLicenseManagerInternal.getFeatureId());
	}

	public static LicenseEvent createForLastFailedHeartbeat(LicenseManager compertoLicenseManagerInternal) {
		String result = new StringBuilder().append("License Server connection lost: ").append(compertoLicenseManagerInternal.getSimpleErrorMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, compertoLicenseManagerInternal.getFeatureId());
	}

	public static LicenseEvent createForFailedDongle(LicenseManager compertoLicenseManagerInternal) {
		String result = new StringBuilder().append("Dongle failure: ").append(compertoLicenseManagerInternal.getStatusMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, compertoLicenseManagerInternal.getFeatureId());
	}

	public static LicenseEvent createForExpiredFeature(LicenseManager compertoLicenseManagerInternal) {
		String result = new StringBuilder().append("License expired: ").append(compertoLicenseManagerInternal.getStatusMessage()).toString(); //$NON-NLS-1$
		return new LicenseErrorEvent(result, compertoLicenseManagerInternal.getFeatureId());
	}
}
