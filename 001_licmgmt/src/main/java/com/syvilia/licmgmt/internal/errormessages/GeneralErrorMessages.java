/*
 * Holds message texts for license-manager setup and usage errors; only the first is a
 * String.format template, taking three %s values, while the rest have no placeholders.
 */
package com.syvilia.licmgmt.internal.errormessages;

public interface GeneralErrorMessages {
	
	public final static String ERROR_LICENSE_MANAGER_ALREADY_INITIALIZED = "License manager for feature '%s' already initialized for different version (%s vs %s)";
	
	public final static String ERROR_INITIALIZING_LMX = "An error occured while initilialising Lmx.";
	
	/**
	 * This pair gives a short error line and a longer explanation for the same overuse condition.
	 */
	public final static String ERROR_LICENSE_OVERUSE_ERROR = "Soft limit exceeded -> LICENSE OVERUSE detected.";
	public final static String ERROR_LICENSE_OVERUSE_MESSAGE = "Request exceeds the number of purchased licenses available. Please consider to buy additional licenses.";
	
	
	public static final String ERROR_LICENSE_SINGLE_LOCK = "License server limitation on number of borrowed features exceeded";

}
