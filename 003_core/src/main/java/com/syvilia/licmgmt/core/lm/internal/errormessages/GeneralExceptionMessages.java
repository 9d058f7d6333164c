package com.syvilia.licmgmt.core.lm.internal.errormessages;

/**
 * Here all common exception messages should be collected.
 * 
 */
public interface GeneralExceptionMessages {

	/**
	 * Used, when at least one of the supplied license paths was either null or empty.
	 */
	String ERROR_INVALID_LICENSE_PATHS = "License Path cannot contain null or empty elements. The Array itself can be null.";
	
	

}
