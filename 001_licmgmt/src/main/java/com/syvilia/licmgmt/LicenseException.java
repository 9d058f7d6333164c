/*
 * Checked exception carrying an LM-X status plus a detailed and a simple error message. It is
 * built either by wrapping an LmxException, which supplies status and both messages, or from plain
 * strings, in which case no LmxException is kept and the status is LMX_UNKNOWN_ERROR unless one is
 * given.
 */
package com.syvilia.licmgmt;

import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxStatus;

public class LicenseException extends Exception
{
	private static final long serialVersionUID = -5176760368708220023L;

	private final LmxException lmxException;

	private final LmxStatus lmxStatus;

	private String errorMessage;

	/**
	 * Starts empty, so constructors that take no simple message leave an empty string rather than
	 * null.
	 */
	private String simpleErrorMessage = "";

	public LicenseException( LmxException ex )
	{
		super( ex.getErrorStr(), ex );
		lmxException = ex;
		lmxStatus = ex.getErrorCode();
		errorMessage = ex.getErrorStr();
		simpleErrorMessage = ex.getErrorStrSimple();
	}

	public LicenseException( String message, LmxException ex )
	{
		// Status and simple message come from ex, and only the detailed message is replaced;
		// getMessage() still returns ex's error string.
		this( ex );
		errorMessage = message;
	}

	public LicenseException( String message )
	{
		this( message, LmxStatus.LMX_UNKNOWN_ERROR );
	}

	public LicenseException( String message, LmxStatus lmxStatus )
	{
		super( message );
		lmxException = null;
		errorMessage = message;
		this.lmxStatus = lmxStatus;
	}

	public LicenseException( String errorMessage, String simpleErrorMessage )
	{
		this( errorMessage, simpleErrorMessage, LmxStatus.LMX_UNKNOWN_ERROR );
	}

	public LicenseException( String errorMessage, String simpleErrorMessage, LmxStatus lmxStatus )
	{
		super( errorMessage );
		lmxException = null;
		this.errorMessage = errorMessage;
		this.simpleErrorMessage = simpleErrorMessage;
		this.lmxStatus = lmxStatus;
	}

	public LmxException getLmxException()
	{
		return lmxException;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getSimpleErrorMessage()
	{
		return simpleErrorMessage;
	}

	public LmxStatus getStatus()
	{
		return lmxStatus;
	}
}
