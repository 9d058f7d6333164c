/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

/** Result codes of the LM-X stand-in, each with its short error text. */
public enum LmxStatus {
	LMX_SUCCESS("Success"),
	LMX_UNKNOWN_ERROR("Unknown error occurred"),
	LMX_FEATURE_NOT_FOUND("Feature not found"),
	LMX_NO_NETWORK_HOST("Unable to connect to license server"),
	LMX_NETWORK_ERROR("Network communication error"),
	LMX_NO_NETWORK("Network is not available"),
	LMX_HEARTBEAT_LOST_LICENSE("License lost after heartbeat failure"),
	LMX_TOO_LATE_DATE("Software expired"),
	LMX_BAD_DATE("Invalid date"),
	LMX_BAD_VERSION("Software version does not match license"),
	LMX_BAD_HOSTID("HostID does not match license"),
	LMX_BAD_KEY("Invalid license key"),
	LMX_BAD_LICFILE("License file is using unknown/invalid syntax"),
	LMX_BAD_SECURITY_CONFIG("LM-X security configuration file mismatch"),
	LMX_AUTH_ERROR("Authentication error"),
	LMX_BORROW_TOO_LONG("The specified borrow period is too long"),
	LMX_BORROW_RETURN_ERROR("Unable to return borrowed license"),
	LMX_NOT_BORROWED("Feature is not borrowed"),
	LMX_CANNOT_LOAD_SHARED_LIBRARY("Unable to load shared library"),
	LMX_DONGLE_ERROR("Dongle not found"),
	LMX_FEATURE_ALREADY_CHECKED_OUT("Feature is already checked out"),
	LMX_FEATURE_ALREADY_RESERVED("Feature is already reserved"),
	LMX_FILE_READ_ERROR("Unable to read file"),
	LMX_HOSTID_NOT_AVAILABLE("HostID is not available on the current machine"),
	LMX_NOT_ENOUGH_LICENSES("Not enough licenses available"),
	LMX_NOT_LOCAL_FEATURE("Unable to use network license as a local license"),
	LMX_QUEUE("Feature has been queued"),
	LMX_SINGLE_LOCK("Single lock limit exceeded"),
	LMX_SOFTLIMIT("Soft limit exceeded"),
	LMX_VENDOR_DENY("Vendor denied the feature"),
	LMX_VIRTUAL_DENY("Feature not allowed to run on a virtual machine");

	final String text;

	LmxStatus(String text) {
		this.text = text;
	}
}
