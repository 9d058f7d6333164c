package com.syvilia.licmgmt.internal;

import com.syvilia.licmgmt.LicenseException;

import java.util.List;

public final class GeneralExceptionHelper
{
	/**
	 * A null list is allowed. Any null or whitespace-only element throws IllegalArgumentException.
	 */
	public static void verifyLicensePaths( final List<String> licPaths )
	{
		if ( null != licPaths )
		{
			for ( String path : licPaths )
			{
				if ( null == path || path.trim().isEmpty() )
				{
					throw new IllegalArgumentException(
							"License Path cannot contain null or empty elements. The Array itself can be null." );
				}
			}
		}
	}

	/**
	 * Logs the given message as an error and throws a new LicenseException with
	 * this message.
	 */
	public static void throwBasicLicenseException( String message ) throws LicenseException
	{
		// Logs before throwing, so the message is recorded even if the caller swallows the
		// exception.
		LoggingHelper.error( message );
		throw new LicenseException( message );
	}
}
