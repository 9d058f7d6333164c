package com.syvilia.licmgmt;

import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxLicenseInfo;
import com.syvilia.licmgmt.internal.ILicenseSettings;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.internal.utils.DateUtils;

import java.util.Date;

public enum LicenseStatus
{
	VALID( "In use" ), BORROWED( "Borrowed" ), EXPIRED( "Expired" ), UNKNOWN( "Unknown" ), UNUSED( "Not used" ), MISSING(
			"Missing" ), DEACTIVATED( "Deactivated" ), UNCHECKED( "Not checked" );

	public final String text;

	LicenseStatus( String text )
	{
		this.text = text;
	}

	/**
	 * Order matters. A disabled manager reports DEACTIVATED even if it is expired or checked out,
	 * and EXPIRED wins over UNUSED.
	 */
	public static LicenseStatus create( ILicenseManager licManager )
	{
		if ( licManager == null )
		{
			return LicenseStatus.UNKNOWN;
		}

		if ( !licManager.isEnabled() )
		{
			return LicenseStatus.DEACTIVATED;
		}

		LmxFeatureInfo featureInfo = licManager.getFeatureInfo();

		// Without feature info the manager holds no checkout, so the license files that were found
		// decide between UNUSED and MISSING.
		if ( featureInfo == null )
		{
			return checkStatusOfFoundLicenseFeatures( licManager );
		}
		else
		{
			if ( licManager.getExpireTime() == ILicenseManager.EXPIRATION_TIME_WHEN_EXPIRED )
			{
				return LicenseStatus.EXPIRED;
			}

			if ( !licManager.isCheckedOut() )
			{
				return LicenseStatus.UNUSED;
			}

			return create( featureInfo );
		}
	}

	private static LicenseStatus checkStatusOfFoundLicenseFeatures( ILicenseManager licManager )
	{
		// The cast holds because INSTANCE is always a LicenseService.
		ILicenseSettings settings = ( (LicenseService) ILicenseService.INSTANCE ).getSettings();

		for ( LmxLicenseInfo license : licManager.getLicenseInfos() )
		{
			// since only trials can valid if no FeatureInfo is available, we have to check if a
			// trial feature is available
			for ( LmxFeatureInfo fInfo : license.getFeatures() )
			{
				if ( fInfo.getFeatureName().equals( licManager.getFeatureId() ) )
				{
					String actualExpireTime = fInfo.getActualExpireTime();

					// Checked before the date, so a permanent license counts as UNUSED whatever
					// its expire string holds.
					if ( licManager.getExpireTime() == ILicenseManager.EXPIRATION_TIME_WHEN_PERMANENT )
					{
						// status is unused because permanent license was not
						// checked out by the
						// ILicenseManager
						return LicenseStatus.UNUSED;
					}

					Date expireDate = DateUtils.convertActualExpireTime( actualExpireTime );
					Date currentDate = new Date();

					// A null or past expiry skips this entry and the search goes on. Trials count
					// only while the settings enable them.
					if ( expireDate != null && currentDate.before( expireDate ) )
					{
						// we have a not expired trial and it is enabled, so
						// status is unused
						// because trial license was not checked out by the
						// ILicenseManager
						if ( !licManager.isTrial() || settings.isTrialEnabled() )
						{
							return LicenseStatus.UNUSED;
						}
					}
				}
			}
		}

		// Also reached when there are no license infos or no feature name equals the feature id.
		return LicenseStatus.MISSING;
	}

	/**
	 * Creates a new LicenseStatus based on given {@link LmxFeatureInfo}.
	 * <p>
	 * Feature information is only available if the feature is checked out.
	 */
	private static LicenseStatus create( LmxFeatureInfo featureInfo )
	{
		// Borrowed licenses report BORROWED, and any type not listed gives UNKNOWN.
		switch ( featureInfo.getLicenseType() )
		{
		case LMX_TYPE_LOCAL:
		case LMX_TYPE_NETWORK:
		case LMX_TYPE_GRACE:
		case LMX_TYPE_TRIAL:
			return LicenseStatus.VALID;
		case LMX_TYPE_BORROW:
			return LicenseStatus.BORROWED;
		default:
			return LicenseStatus.UNKNOWN;
		}
	}
}
