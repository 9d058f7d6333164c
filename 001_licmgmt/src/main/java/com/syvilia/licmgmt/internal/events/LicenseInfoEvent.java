/*
 * Builds informational events for a successful checkout or checkin; the text is a fixed label plus
 * the feature id, and the event is tagged with the same id.
 */
package com.syvilia.licmgmt.internal.events;

import com.syvilia.licmgmt.ILicenseManager;

public class LicenseInfoEvent extends LicenseEvent {
	
	
	private LicenseInfoEvent(String text) {
		super(text);
	}

	private LicenseInfoEvent(String text, String featureId) {
		super(text, featureId);
	}

	/**
	 * Accepts any ILicenseManager, since only getFeatureId is read; for example, feature 'F' gives
	 * 'Checkout successful: F'.
	 */
	public static LicenseEvent createForSuccessfulCheckout(ILicenseManager licenseManager) {
		final String result = new StringBuilder().append("Checkout successful: ").append(licenseManager.getFeatureId()).toString(); //$NON-NLS-1$
		return new LicenseInfoEvent(result, licenseManager.getFeatureId());
	}
	
	public static LicenseEvent createForSuccessfulCheckin(ILicenseManager licenseManager) {
		final String result = new StringBuilder().append("Checkin successful: ").append(licenseManager.getFeatureId()).toString(); //$NON-NLS-1$
		return new LicenseInfoEvent(result, licenseManager.getFeatureId());
	}
}
