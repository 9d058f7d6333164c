/*
 * Holds String.format templates for a bad feature name or version, an LM-X error with no text, and
 * losing a license after heartbeat, dongle or expiry failures.
 */
package com.syvilia.licmgmt.internal.errormessages;

public interface ExceptionMessages {
	
	static final String ERROR_INCORRECT_FEATURE_ID = "'%s' is not a valid Feature name according to https://docs.x-formation.com/display/LMX/FEATURE+settings ";
	
	static final String ERROR_INCORRECT_FEATURE_VERSION = "'%s' is not a correct feature version. It should be <major number>.<minor number>.";
	
	static final String ERROR_NO_LMX_EXCEPTION_MESSAGE = "LM-X exception occured without an error message for feature '%s'";
	
	/**
	 * These three loss templates take two %s values joined by a dot and end in a newline.
	 */
	static final String ERROR_HEARTBEAT_FAILED = "Unable to connect to license server (heartbeat failed), performing a license checkin of: %s.%s\n";
	static final String ERROR_DONGLE_FAILED = "Dongle failure, performing a license checkin of: %s.%s\n";
	static final String ERROR_EXPIRED_FEATURE = "License expired, performing a license checkin of: %s.%s\n";
	
	
}
