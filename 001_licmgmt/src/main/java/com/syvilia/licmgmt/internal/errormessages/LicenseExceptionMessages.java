/*
 * Collects message texts for license operations. It has templates for settings and feature errors,
 * argument checks, borrowing and expiry limits, prefixes that name the operation that failed, and
 * short texts for single LM-X error conditions. Texts with %s or %d are meant for String.format,
 * and the rest carry no placeholders, so they can be used as they are.
 */
package com.syvilia.licmgmt.internal.errormessages;

public interface LicenseExceptionMessages {
	
	/**
	 * Starts with a space so it can be appended straight after another message; for example 'abc'
	 * yields " (Feature name: 'abc')".
	 */
	static final String MAPPED_ERROR_DEFAULT_TO_APPEND = " (Feature name: '%s')";
	
	/**
	 * '%s' = variable name<br>
	 * '%s' = the value
	 */
	public static final String ERROR_SETTING_LMX_ENVIRONMENT_VARIABLE = "Failed to set LM-X specific environment variable '%s' to '%s'";
	/**
	 * The '%s' is the featureId.
	 */
	public static final String ERROR_AUTO_BORROWING_OPTION_NOT_ENABLED = "License for feature '%s' requires 'auto-borrowing' to be enabled";

	/**
	 * The '%s' is the the featureId.
	 */
	public static final String ERROR_LICENSE_NOT_INITIALIZED = "License for feature '%s' is not initialized";

	/**
	 * '%s' = the setting name<br>
	 * '%s' = the value
	 */
	public static final String ERROR_SETTING_LMX_OPTION = "Failed to set LM-X specific option '%s' to '%s'";

	
	//PARAMETER ERRORS
	public static final String ERROR_ARGUMENTS_CANNOT_BE_NULL = "Arguments cannot be null!";
	/**
	 * Unlike the templates above, these two texts have no placeholders.
	 */
	public static final String ERROR_ENV_VAR_CANNOT_BE_EMPTY = "Name of the environment variable cannot be empty!";
	
	
	public static final String ERROR_GETTING_LICENSE_DETAILS = "Error when trying to get more details";
	

	//Borrowing
	public static final String ERROR_ILLEGAL_BORROWING_HOURS = "Hours to borrow a license cannot be less than 1";
	/**
	 * Uses %d twice, so both arguments must be integers, and a String argument makes String.format
	 * throw IllegalFormatConversionException. For example, 48 and 24 give 'This license cannot be
	 * borrowed for 48 hours, because max is 24 hours'.
	 */
	public static final String ERROR_ILLEGAL_MAX_BORROWING_HOURS = "This license cannot be borrowed for %d hours, because max is %d hours"; 
			
	//EXPIRATION ERRORS
	public static final String ERROR_ILLEGAL_DAYS_TO_EXPIRE= "days until expire has to be greater or equal zero";
	
	//"getting a lmx detailed message" error prefixes
	public static final String ERROR_PREFIX_CHECKING_OUT_LICENSE = "Failed to check out license";
	public static final String ERROR_PREFIX_BORROWING_LICENSE = "Failed to borrow license";
	public static final String ERROR_PREFIX_CHECKING_IN_LICENSE = "Failed to check in license";
	public static final String ERROR_PREFIX_GETTING_USER_NAME = "Failed to get user name";
	public static final String ERROR_PREFIX_INITIALIZING_LMX = "Failed to initialize license manager";
	public static final String ERROR_PREFIX_GETTING_FEATURE_INFO = "Error when getting FeatureInfo";
	/**
	 * From here the names drop the PREFIX part, and ERROR_DISABLED_LICENSE takes the feature name
	 * as its %s.
	 */
	public static final String ERROR_ENABLING_HEARTBEAT = "Failed to initialize heartbeat callback functions";
	public static final String ERROR_CONNECTION_TO_LICENSESERVER_LOST = "Lost connection to license server";
	public static final String ERROR_DISABLED_LICENSE = "The license feature '%s' is disabled and therefore can't be checked out";
	/**
	 * Like the other prefixes, this has no placeholders and no closing punctuation.
	 */
	public static final String ERROR_PREFIX_GETTING_LICENSE_INFOS = "Error when getting LicenseInfos";
	
	//"getting a lmx detailed message" error messages
	public static final String LMX_UNKNOWN_ERROR = "Unknown error occurred";
	public static final String LMX_INVALID_PARAMTER = "Invalid input parameter";
	public static final String LMX_FEATURE_NOT_FOUND = "Feature not found";
	public static final String LMX_TOO_LATE_DATE = "Software expired";
	public static final String LMX_BAD_VERSION = "Software version does not match license";
	public static final String LMX_QUEUE = "Feature has been queued";
	public static final String LMX_BAD_LICFILE = "License file is using unknown/invalid syntax";
	public static final String LMX_NOT_ENOUGH_LICENSES = "Request for more licenses than available on license server";
	public static final String LMX_VIRTUAL_DENY = "Feature not allowed to run on a virtual machine";
	public static final String LMX_BAD_DATE = "Invalid date";
	public static final String LMX_FILE_READ_ERROR = "Unable to read file";
	public static final String LMX_NOT_LOCAL_FEATURE = "Unable to use network license as a local license";
	public static final String LMX_AUTH_ERROR = "Cannot authenticate user on license server";
	public static final String LMX_FEATURE_ALREADY_RESERVED = "Feature is already reserved";
	public static final String LMX_FEATURE_ALREADY_CHECKED_OUT = "Feature is already checked out";
	public static final String LMX_HOSTID_NOT_AVAILABLE = "HostID is not available on the current machine";
	/**
	 * The backslashes are escaped in the literal, so the printed path shows single backslashes.
	 */
	public static final String LMX_CANNOT_LOAD_SHARED_LIBRARY = "Cannot load LM-X library. (We recommend that you check your permissions to C:\\Users\\USERNAME\\AppData\\Local\\Temp folder.)";
	/**
	 * Same wording as ERROR_LICENSE_SINGLE_LOCK in GeneralErrorMessages.
	 */
	public static final String LMX_BORROW_LIMIT_EXCEEDED = "License server limitation on number of borrowed features exceeded";
	public static final String LMX_BORROW_TOO_LONG = "The specified borrow period is too long";
	public static final String LMX_NO_NETWORK_HOST = "Unable to connect to license server";
	public static final String LMX_BAD_SECURITY_CONFIG = "LM-X security configuration file mismatch";
	public static final String LMX_BAD_KEY = "Invalid license key";



}
