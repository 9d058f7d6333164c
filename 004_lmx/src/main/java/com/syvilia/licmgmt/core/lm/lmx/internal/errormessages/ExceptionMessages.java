package com.syvilia.licmgmt.core.lm.lmx.internal.errormessages;

/** The common exception messages */
public interface ExceptionMessages {
	
	/*@exclude*/
	String ERROR_INCORRECT_FEATURE_SPEC_CODE =
			"'%s' is not a valid FeatureSpecCode according to https://docs.x-formation.com/display/LMX/FEATURE+settings ";
	
	/*@exclude*/
	String ERROR_INCORRECT_FEATURE_VERSION =
			"'%s' is not a correct feature version. It should be <major number>.<minor number>.";
	
	/*@exclude*/
	String ERROR_NO_LMX_EXCEPTION_MESSAGE = "LM-X exception occured without an error message for feature '%s'";
	
	/*@exclude*/
	String ERROR_HEARTBEAT_FAILED = "Unable to connect to license server (heartbeat failed), "
			+ "performing a license checkin of: %s.%s\n";
}
