/*
 * Names the property file, the system property key for its location, and each setting's key and
 * default value, plus read accessors for the trial, auto-borrowing, expiry-notice days and server
 * settings.
 */
package com.syvilia.licmgmt.internal;

import com.syvilia.licmgmt.ServerSettings;

public interface ILicenseSettings
{
	public final static String YLM_CONFIG_PATH_PROPERTY = "ylm.config.path";

	public final static String YLM_PROPERTY_FILE = "ylm.properties";

	/**
	 * Values for the on/off properties; both flag defaults are "0", so auto-borrowing is off and
	 * trials are not disabled by default.
	 */
	public final static String PROPERTY_DISABLED = "0";

	public final static String PROPERTY_ENABLED = "1";

	public enum YLM_PROPERTY
	{

		ENABLE_AUTO_BORROWING( "ylm.enable.auto.borrowing", "0" ), DISABLE_TRIAL( "ylm.disable.trial", "0" ),

		SERVER_PATH( "ylm.server.path", "" ),

		DAYS_TO_NOTIFY_EXPIRING_LICENSES( "ylm.notify.expire.days", "10" ),

		;

		private final String key;
		private final String defaultValue;

		/**
		 * Creates a new {@link YLM_PROPERTY} with the given key and default value.
		 */
		private YLM_PROPERTY( String key, String defaultValue )
		{
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public String getDefaultValue()
		{
			return defaultValue;
		}

		public String getKey()
		{
			return key;
		}
	}

	/**
	 * Same value as the DAYS_TO_NOTIFY_EXPIRING_LICENSES default; keep the two in step.
	 */
	public static final String DEFAULT_DAYS_TO_NOTIFY_EXPIRING_LICENSE = "10";

	boolean isTrialEnabled();

	boolean isAutoBorrowingEnabled();

	int getDaysToNotifySoonExpiringLicenses();

	ServerSettings getServerSettings();

}
