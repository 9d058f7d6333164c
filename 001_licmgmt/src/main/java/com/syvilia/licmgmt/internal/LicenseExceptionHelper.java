package com.syvilia.licmgmt.internal;

import com.xformation.lmx.LmxException;
import com.syvilia.licmgmt.LicenseException;

import java.util.regex.Pattern;

public final class LicenseExceptionHelper
{
	static final String GROUP_FEATURE_ID = "FeatureId";

	/**
	 * matches() needs the whole string, so "2.1" and "10.04" pass while "2", "2.1.0" and "v2.1"
	 * fail.
	 */
	static final Pattern LICENSE_VERSION_PATTERN = Pattern.compile( "\\d+\\.\\d+" );
	/**
	 * Letters, digits, underscore and hyphen only; for example "cad-core_2" passes and "cad core"
	 * fails.
	 */
	static final Pattern LICENSE_FEATURE_ID_PATTERN = Pattern.compile( "(?<" + GROUP_FEATURE_ID + ">[\\w\\-]+)" );

	/**
	 * Throws a new LicenseException with the given message, which must not be
	 * null or empty.
	 */
	public static void throwLicenseException( String message ) throws LicenseException
	{
		if ( null != message && !message.isEmpty() )
		{
			throw new LicenseException( message );
		}
		else
		{
			throw new IllegalArgumentException( "message cannot be null or empty." );
		}
	}

	/**
	 * Throws a new LicenseException with the given message. The message must
	 * not be null or empty and the exception must not be null.
	 */
	public static void throwLicenseException( final String message, final LmxException exceptionToLog )
			throws LicenseException
	{
		// Unlike the one-argument form, this logs the LM-X exception. The thrown LicenseException
		// does not carry it.
		if ( null != exceptionToLog && null != message && !message.isEmpty() )
		{
			LoggingHelper.error( message, exceptionToLog );
			throw new LicenseException( message );
		}
		else
		{
			throw new IllegalArgumentException( "See javadoc of this method for what is allowed." );
		}
	}

	/**
	 * Throws a new LicenseException with the given message followed by the
	 * error string of the given exception. The message must not be null or
	 * empty, featureId and the exception must not be null.
	 */
	public static void throwLicenseException( final String message, final String featureId,
			final LmxException exceptionToLog ) throws LicenseException
	{
		if ( null != featureId && null != exceptionToLog && null != message && !message.isEmpty() )
		{
			// Example: "Checkout failed" with error string E yields "Checkout failed E". Nothing
			// is logged on this path.
			throwLicenseException( message + " " + exceptionToLog.getErrorStr() );
		}
		else
		{
			throw new IllegalArgumentException( "See javadoc of this method for what is allowed." );
		}
	}

	public static void verifyFeatureId( final String featureId )
	{
		// The id must be 1 to 63 characters long. The pattern runs only after the length checks
		// pass.
		if ( null == featureId || featureId.length() == 0 || featureId.length() > 63 // see
				// https://docs.x-formation.com/display/LMX/FEATURE+settings
				|| !LICENSE_FEATURE_ID_PATTERN.matcher( featureId ).matches() )
		{
			throw new IllegalArgumentException(
					String.format( "'%s' is not a valid Feature name according to https://docs.x-formation.com/display/LMX/FEATURE+settings ", featureId ) );
		}
	}

	public static void verifyFeatureVersion( final String featureVersion )
	{
		if ( null == featureVersion || featureVersion.trim().isEmpty()
				|| !LICENSE_VERSION_PATTERN.matcher( featureVersion ).matches() )
		{
			throw new IllegalArgumentException( String.format(
					"'%s' is not a correct feature version. It should be <major number>.<minor number>.",
					featureVersion ) );
		}
	}
}
