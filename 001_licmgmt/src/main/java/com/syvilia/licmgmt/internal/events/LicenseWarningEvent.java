/*
 * Builds warning events that carry a title as well as the text. They cover restart prompts, a
 * license close to expiry, retried heartbeat or dongle failures, and checkin problems. Titles are
 * fixed or include the feature id, while texts come from the manager's error message, the expire
 * time or the caught LmxException. Heartbeat warnings carry no feature id and name the server from
 * ILicenseService.INSTANCE instead.
 */
package com.syvilia.licmgmt.internal.events;

import com.xformation.lmx.LmxException;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.internal.LicenseManager;

public class LicenseWarningEvent extends LicenseEvent {
	
	private final String title;

	private LicenseWarningEvent(String title, String text) {
		this(title, text, null);
	}

	private LicenseWarningEvent(String title, String text, String featureId) {
		super(text, featureId);
		// A null title is rejected with IllegalArgumentException, while text and featureId may be
		// null.
		if(title == null){
			throw new IllegalArgumentException("Title must not be null"); //$NON-NLS-1$
		}
		this.title = title;
	}
	
	public String getTitle(){
		return title;
	}
	
	public static LicenseEvent create(String title, String text) {
		return new LicenseWarningEvent(title, text);
	}

	public static LicenseEvent createRestartRequired(){
		return new LicenseWarningEvent("Restart required",  //$NON-NLS-1$
				"Please restart the application to apply the changes."); //$NON-NLS-1$
	}
	
	public static LicenseEvent createForSoonExpiringLicense(ILicenseManager licenseManager) {
		final int expireTime = licenseManager.getExpireTime();
		// A negative expire time is rejected with IllegalStateException, so callers must check it
		// before asking for this warning.
		if (expireTime < 0) {
			throw new IllegalStateException("In this case, either a license IS already expired, or never will."); //$NON-NLS-1$
		}
		final String title = new StringBuilder().append("License '").append(licenseManager.getFeatureId()).append("' will expire soon!").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		return new LicenseWarningEvent(title, getExpireMessage(expireTime), licenseManager.getFeatureId());
	}
	
	/**
	 * Treats the value as hours. 0 gives 'this hour', 1 to 23 give hours, and 24 gives 'one day'.
	 * Above 24 it divides by 24 and drops the remainder, so 47 gives '1 day.' and 50 gives '2
	 * days.'
	 */
	private static String getExpireMessage(final int hoursUntilExpiration){
		if(hoursUntilExpiration == 0){
			return "License will expire within this hour!"; //$NON-NLS-1$
		}
		if(hoursUntilExpiration < 24){
			return new StringBuilder().append("License will expire within ").append(hoursUntilExpiration).append(hoursUntilExpiration == 1? " hour. ": " hours.").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if(hoursUntilExpiration == 24){
			return "License will expire within one day."; //$NON-NLS-1$
		}
		final int expiresInDays = hoursUntilExpiration/24;
		return new StringBuilder().append("License will expire within ").append(expiresInDays).append(expiresInDays == 1? " day.":" days.").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
	}

	public static LicenseEvent createForSingleHeartbeatFailure(LmxException e, long sleepInSec) {
		// The server URL is read from the global service at call time, and sleepInSec fills the
		// %d, so 30 ends the text with 'Trying again in 30 seconds...'.
		final String message = String.format("License server (%s) not reachable:\n%s\nTrying again in %d seconds...", //$NON-NLS-1$
				ILicenseService.INSTANCE.getServerSettings().getServerUrl(),
				e.getErrorStrSimple(), sleepInSec);
		return new LicenseWarningEvent("License Server connection unstable", message); //$NON-NLS-1$
	}
	
	public static LicenseEvent createForSingleDongleFailure(LmxException e, String featureId, long sleepInSec) {
		final String message = String.format("Could not find dongle for license %s:\n%s\nTrying again in %d seconds...", //$NON-NLS-1$
				featureId,
				e.getErrorStrSimple(), sleepInSec);
		return new LicenseWarningEvent("Dongle not found", message, featureId); //$NON-NLS-1$
	}
		
	public static LicenseEvent createForSuccessfulCheckin(LicenseManager licenseManager) {
		final String title = new StringBuilder().append("Issue while returning license ").append(licenseManager.getFeatureId()).toString(); //$NON-NLS-1$
		// Both checkin factories use the manager's simple error message as the text; only the
		// title differs.
		return new LicenseWarningEvent(title, licenseManager.getSimpleErrorMessage(), licenseManager.getFeatureId());
	}

	public static LicenseEvent createForFailedCheckin(LicenseManager licenseManager) {
		final String title = new StringBuilder().append("Failed to return license ").append(licenseManager.getFeatureId()).toString(); //$NON-NLS-1$
		return new LicenseWarningEvent(title, licenseManager.getSimpleErrorMessage(), licenseManager.getFeatureId());
	}
}
