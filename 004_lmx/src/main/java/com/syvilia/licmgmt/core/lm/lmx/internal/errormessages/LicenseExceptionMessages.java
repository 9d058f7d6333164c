package com.syvilia.licmgmt.core.lm.lmx.internal.errormessages;

/** The  license specific exception messages */
public interface LicenseExceptionMessages {
	
	/*@exclude*/
	String MAPPED_ERROR_VERSION_MISMATCH = "License version is incompatible for feature name '%s'.";
	
	/*@exclude*/
	String MAPPED_ERROR_FEATURE_ALREADY_RESERVED = "Feature '%s' is already reserved.";
	
	/*@exclude*/
	String MAPPED_ERROR_FEATURE_ALREADY_CHECKED_OUT = "Feature '%s' is already checked out.";
	
	/*@exclude*/
	String MAPPED_ERROR_LICENSE_MISSING = "License for feature '%s' missing.";
	
	/*@exclude*/
	String MAPPED_ERROR_FILE_READ = "Unable to read license file for feature '%s'.";
	
	/*@exclude*/
	String MAPPED_ERROR_INVALID_DATE_SYNTAX = "Invalid date syntax for feature '%s'.";
	
	/*@exclude*/
	String MAPPED_ERROR_NOT_LOCAL_FEATUE = "Unable to use network license for feature '%s' locally.";
	
	/*@exclude*/
	String MAPPED_ERROR_VIRTUAL_DENY = "Feature '%s' is not allowed to be used on a virtual machine.";
	
	/*@exclude*/
	String MAPPED_ERROR_NOT_ENOUGH_LICENSES =
			"License request for feature '%s' exceeded the number of licenses available on the license server.";
	
	/*@exclude*/
	String MAPPED_ERROR_INVALID_LICENSE_SYNTAX =
			"License file for feature '%s' is using invalid syntax, as specified by https://docs.x-formation.com/display/LMX/FEATURE+settings .";
	
	/*@exclude*/
	String MAPPED_ERROR_LICENSE_REQUEST_QUEUED = "License '%s' is currently not available, but has been queued.";
	
	/*@exclude*/
	String MAPPED_ERROR_LICENSE_EXPIRED = "License for feature '%s' is expired.";
	
	/*@exclude*/
	String MAPPED_ERROR_WRONG_HOSTNAME = "Wrong hostname for hostname-bound license with featurename '%s'.";
	
	/*@exclude*/
	String MAPPED_ERROR_LICENSE_SERVER_AUTHENTIFICATION =
			"Failed to authenticate user on license server for feature '%s'.";
	
	/*@exclude*/
	String MAPPED_ERROR_BORROW_TOO_LONG = "The specified borrow period for feature '%s' is too long.";
	
	/*@exclude*/
	String MAPPED_ERROR_CANNOT_CONNECT_TO_SERVER = "Failed to connect to license server.";
	
	/*@exclude*/
	String MAPPED_ERROR_LICENSE_FILE_WAS_MANIPULATAED = "License file for feature '%s' has been manipulated.";

	/*@exclude*/
	String MAPPED_ERROR_DEFAULT_TO_APPEND = " (Feature name: '%s')";
	
	/*@exclude*/
	String ERROR_SETTING_LMX_ENVIRONMENT_VARIABLE = "Failed to set LM-X specific environment variable '%s' to '%s'.";
	
	/*@exclude*/
	String ERROR_AUTO_BORROWING_OPTION_NOT_ENABLED = 
			"License for feature '%s' requires 'auto-borrowing' to be enabled.";
	
	/*@exclude*/
	String ERROR_LICENSE_NOT_INITIALIZED = "License for feature '%s' is not initialized.";
	
	/*@exclude*/
	String ERROR_SETTING_LMX_OPTION = "Failed to set LM-X specific option '%s' to '%s'.";
	
	/*@exclude*/
	String ERROR_ARGUMENTS_CANNOT_BE_NULL = "Arguments cannot be null!";
	
	/*@exclude*/
	String ERROR_ENV_VAR_CANNOT_BE_EMPTY = "Name of the environment variable cannot be empty!";
	
	/*@exclude*/
	String ERROR_GETTING_LICENSE_DETAILS = "Error when trying to get more details";
	
	/*@exclude*/
	String ERROR_ILLEGAL_BORROWING_HOURS = "Hours to borrow a license cannot be less than 1.";
	
	/*@exclude*/
	String ERROR_ILLEGAL_DAYS_TO_EXPIRE = "days until expire has to be greater or equal zero";
	
	/*@exclude*/
	String ERROR_PREFIX_CHECKING_OUT_LICENSE = "Failed to check out license.";
	
	/*@exclude*/
	String ERROR_PREFIX_CHECKING_IN_LICENSE = "Failed to check in license.";
	
	/*@exclude*/
	String ERROR_PREFIX_GETTING_USER_NAME = "Failed to get user name.";
	
	/*@exclude*/
	String ERROR_PREFIX_INITIALIZING_LMX = "Failed to initialize license manager.";
	
	/*@exclude*/
	String ERROR_PREFIX_GETTING_FEATURE = "Error when getting FeatureInfo.";	
}
