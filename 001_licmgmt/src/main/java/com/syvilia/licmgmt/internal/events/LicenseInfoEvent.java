package com.syvilia.licmgmt.internal.events;

import com.syvilia.licmgmt.ILicenseManager;

public class LicenseInfoEvent extends LicenseEvent {
	
	
	private LicenseInfoEvent(String text) {
		super(text);
	}

	private LicenseInfoEvent(String text, String featureId) {
		super(text, featureId);
	}

	public static LicenseEvent createForSuccessfulCheckout(ILicenseManager compertoLicenseManagerInternal) {
		final String result = new StringBuilder().append("Checkout successful: ").append(compertoLicenseManagerInternal.getFeatureId()).toString(); //$NON-NLS-1$
		return new LicenseInfoEvent(result, compertoLicenseManagerInternal.getFeatureId());
	}
	
	public static LicenseEvent createForSuccessfulCheckin(ILicenseManager compertoLicenseManagerInternal) {
		final String result = new StringBuilder().append("Checkin successful: ").append(compertoLicenseManagerInternal.getFeatureId()).toString(); //$NON-NLS-1$
		return new LicenseInfoEvent(result, compertoLicenseManagerInternal.getFeatureId());
	}
}
