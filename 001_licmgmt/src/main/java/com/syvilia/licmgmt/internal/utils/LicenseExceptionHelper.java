package com.syvilia.licmgmt.internal.utils;

import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.core.LoggingHelper;
import com.syvilia.licmgmt.internal.LicenseManagementActivator;

import org.eclipse.core.runtime.IStatus;

/**
 *Helper class for throwing exceptions
 *
 */
public final class LicenseExceptionHelper {
	/**
	 * Will throw a {@link LicenseException} with the given message
	 * 
	 * @param errorMsg
	 * @param appendToEclipseLog
	 * @param appendToSyviliaLog
	 * @throws LicenseException
	 *             Always
	 */
	public static void throwLicenseException(String errorMsg, boolean appendToEclipseLog, boolean appendToSyviliaLog)
			throws LicenseException {
		// The exception is created first so that the Eclipse log entry carries its stack trace. It
		// is thrown whichever logs are selected.
		LicenseException e = new LicenseException(errorMsg);
		if (appendToEclipseLog) {
			LicenseManagementActivator.log(errorMsg, IStatus.ERROR, e, false, false);
		}
		if (appendToSyviliaLog) {
			LoggingHelper.error(errorMsg);
		}
		throw e;
	}
}
