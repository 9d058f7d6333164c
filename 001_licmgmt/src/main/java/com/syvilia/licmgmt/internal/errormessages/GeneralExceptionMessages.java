/*
 * Holds plain messages, without placeholders, for an invalid license path array and for a platform
 * library that cannot be loaded.
 */
package com.syvilia.licmgmt.internal.errormessages;

public interface GeneralExceptionMessages {
	
	public static final String ERROR_INVALID_LICENSE_PATHS = "License Path cannot contain null or empty elements. The Array itself can be null.";

	public static final String ERROR_LMX_NATIVE_LIB_MISSING = "License manager cannot be created because LM-X platform-specific library cannot be loaded.";


}
