package com.syvilia.licmgmt.core.internal.errormessages;

/**
 * Contains error messages to throw meaningful exceptions
 * 
 */
public interface GeneralErrorMessages {

	/**
	 * The arguments are, in order, the feature code, the requested version and the version already
	 * registered.
	 */
	public static final String ERROR_LICENSE_MANAGER_ALREADY_INITIALIZED = "License manager for feature '%s' already initialized for different version (%s vs %s)";

}
