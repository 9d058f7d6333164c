package com.syvilia.licmgmt.internal;

import com.xformation.lmx.Lmx;
import com.syvilia.licmgmt.LicenseException;

/**
 * LM-X heartbeat callbacks. All of them only log and never throw back into LM-X.
 */
public class HeartbeatCallbacks
{

	/**
	 * For HEARTBEAT. Represents a callback that is performed when the
	 * connection to the server is no longer active.
	 */
	public static Lmx.HeartbeatConnectionLostCallback heartbeatConnectionLostConsumer = ( hostName, port, failedHeartbeats ) -> {
		LoggingHelper.info( "Connection to " + hostName + " on port " + port + " is lost " + "(Attempt: "
				+ failedHeartbeats + ")." );
	};

	/**
	 * For HEARTBEAT. Represents a callback that is performed when a checkout of
	 * a feature in a heartbeat failed.
	 */
	public static Lmx.HeartbeatCheckoutFailureCallback heartbeatCheckoutFailureConsumer = ( featureName, used, lmxStat ) -> {
		LoggingHelper.info( "Checkout of feature " + featureName + " failed. Status " + lmxStat.name() );
	};

	/**
	 * For HEARTBEAT. Represents a callback that is performed when a checkout of
	 * a feature in a heartbeat was successful.
	 */
	public static Lmx.HeartbeatCheckoutSuccessCallback heartbeatCheckoutSuccessConsumer = ( featureName, usedLicCount ) -> {
		LoggingHelper.info( "Checked out " + usedLicCount + " of " + featureName + " feature." );
	};

	/**
	 * For HEARTBEAT. Represents a callback that is performed when no retry
	 * attempts were successful.
	 */
	public static Lmx.HeartbeatRetryFailureCallback heartbeatRetryFailureConsumer = ( featureName, usedLicCount ) -> {
		LoggingHelper.info( "Retry failure" );
	};

	/**
	 * For HEARTBEAT. Represents a callback that is performed when a client has
	 * completed (due to error or calling "lmx_hb_exit"). Signals the client
	 * there is no associated heartbeat anymore and no callback is executed.
	 */
	public static Lmx.HeartbeatExitCallback heartbeatExitConsumer = () -> {
		LoggingHelper.info( "Exited" );
		try
		{
			// The exception is built and caught at once, so the exit callback returns normally and
			// the loss is visible only in the log.
			LicenseExceptionHelper.throwLicenseException( "Lost connection to license server" );
		}
		catch ( LicenseException e )
		{
			LoggingHelper.error( "Unable to throw 'BasicLicenseException'", e );
		}
	};

}
