package com.syvilia.licmgmt.core.lm.lmx.internal.errormessages;

/** The  LMX specific exception messages */
public interface LmxLicenseExceptionMessages {
	
	/*@exclude*/
	String LMX_UNKNOWN_ERROR = "Unknown error occurred";
	
	/*@exclude*/
	String LMX_INVALID_PARAMTER = "Invalid input parameter";
	
	/*@exclude*/
	String LMX_FEATURE_NOT_FOUND = "Feature not found";
	
	/*@exclude*/
	String LMX_TOO_LATE_DATE = "Software expired";
	
	/*@exclude*/
	String LMX_BAD_VERSION = "Software version does not match license";
	
	/*@exclude*/
	String LMX_QUEUE = "Feature has been queued";
	
	/*@exclude*/
	String LMX_BAD_LICFILE = "License file is using unknown/invalid syntax";
	
	/*@exclude*/
	String LMX_NOT_ENOUGH_LICENSES =
			"Request for more licenses than available on license server";
	
	/*@exclude*/
	String LMX_VIRTUAL_DENY = "Feature not allowed to run on a virtual machine";
	
	/*@exclude*/
	String LMX_BAD_DATE = "Invalid date";
	
	/*@exclude*/
	String LMX_FILE_READ_ERROR = "Unable to read file";
	
	/*@exclude*/
	String LMX_NOT_LOCAL_FEATURE = "Unable to use network license as a local license";
	
	/*@exclude*/
	String LMX_AUTH_ERROR =
			"Cannot authenticate user on license server";
	
	/*@exclude*/
	String LMX_FEATURE_ALREADY_RESERVED =
			"Feature is already reserved";
	
	/*@exclude*/
	String LMX_FEATURE_ALREADY_CHECKED_OUT = "Feature is already checked out";
	
	/*@exclude*/
	String LMX_HOSTID_NOT_AVAILABLE = "HostID is not available on the current machine";
	
	/*@exclude*/
	String LMX_CANNOT_LOAD_SHARED_LIBRARY =
			"Cannot load LM-X library. (We recommend that you check your permissions to C:\\Users\\USERNAME\\AppData\\Local\\Temp folder.)";
	
	/*@exclude*/
	String LMX_BORROW_LIMIT_EXCEEDED =
			"License server limitation on number of borrowed features exceeded";
	
	/*@exclude*/
	String LMX_BORROW_TOO_LONG = "The specified borrow period is too long";
	
	/*@exclude*/
	String LMX_NO_NETWORK_HOST = "Unable to connect to license server";
	
	/*@exclude*/
	String LMX_BAD_SECURITY_CONFIG = "LM-X security configuration file mismatch";
	
	/*@exclude*/
	String LMX_BAD_KEY = "Invalid license key";
}
