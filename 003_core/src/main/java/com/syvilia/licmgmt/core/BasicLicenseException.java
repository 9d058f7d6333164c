/*
 * Checked exception that carries only a message. The constructors and getters for numeric codes
 * are deprecated and always throw UnsupportedOperationException, so no codes can be set or read.
 */
package com.syvilia.licmgmt.core;

/**
 * A Basic License Exception
 *
 *
 */
public class BasicLicenseException extends Exception {

	private static final long serialVersionUID = -5176760368708220023L;

	public static final String NO_MESSAGE = "License not found";
	
	/**
	 * Kept separately from the superclass message so the copy constructor can reuse it directly.
	 */
	private final String message;

	public BasicLicenseException(String message) {
		super(message);
		this.message = message;
	}

	@Deprecated
	public BasicLicenseException(String message, int majorCode, int minorCode) {
		throw new UnsupportedOperationException(
				"Method is deprecated, will be removed in the next major Version");

	}

	@Deprecated
	public BasicLicenseException(int majorCode, int minorCode, String message) {
		throw new UnsupportedOperationException(
				"Method is deprecated, will be removed in the next major Version");
	}

	@Deprecated
	public int getMajorCode() {
		throw new UnsupportedOperationException(
				"Method is deprecated, will be removed in the next major Version");
	}

	@Deprecated
	public int getMinorCode() {
		throw new UnsupportedOperationException(
				"Method is deprecated, will be removed in the next major Version");
	}

	public BasicLicenseException(BasicLicenseException copyFrom) {
		// The original is passed as the cause, so stack traces chain back to where it was first
		// thrown.
		super(copyFrom.message,copyFrom);
		this.message = copyFrom.message;
	}

}
