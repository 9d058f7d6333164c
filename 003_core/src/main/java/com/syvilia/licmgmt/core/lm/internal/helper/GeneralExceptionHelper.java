/*
 * Static helpers that check license path arrays and that log a message and then throw it as a
 * BasicLicenseException.
 */
package com.syvilia.licmgmt.core.lm.internal.helper;

import com.syvilia.licmgmt.core.BasicLicenseException;
import com.syvilia.licmgmt.core.LoggingHelper;
import com.syvilia.licmgmt.core.lm.internal.errormessages.GeneralExceptionMessages;

/**
 * General common helper class to reuse code.
 * 
 */
public final class GeneralExceptionHelper {

	/**
	 * A null array passes, but any null element or one that is blank after trimming throws
	 * IllegalArgumentException, e.g. {"a.lic", "  "} fails on its second element.
	 */
	public static void verifyLicensePaths(String[] arrayOfLicensePaths) {
		if (arrayOfLicensePaths != null) {
			for (String licensePath : arrayOfLicensePaths) {
				if ((licensePath == null) || (licensePath.trim().isEmpty())) {
					throw new IllegalArgumentException(GeneralExceptionMessages.ERROR_INVALID_LICENSE_PATHS);
				}
			}
		}
	}
	
	public static void throwBasicLicenseException(String message) throws BasicLicenseException {
		// Logs the message before throwing, so it is recorded even when a caller catches the
		// exception.
		LoggingHelper.error("%s", message);
		throw new BasicLicenseException(message);
	}
}
