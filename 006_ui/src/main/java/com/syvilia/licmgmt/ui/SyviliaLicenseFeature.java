package com.syvilia.licmgmt.ui;

/**
 * Describes one licensed feature. Subclasses supply the identity, and the non-abstract methods are
 * defaults they may override.
 */
public abstract class SyviliaLicenseFeature {
	public abstract String getProductName();

	public abstract String getFeatureName();

	/**
	 * Null means no link. The detail text also treats a blank link as no link.
	 */
	public String getFeatureLink() {
		return null;
	}

	public abstract String getLicenseFeatureId();

	public abstract String getLicenseFeatureVersion();

	/**
	 * return whether to report invalid licenses for this feature to the user
	 * Default: <i>true</i>
	 */
	public boolean reportInvalidLicense() {
		return true;
	}

	/**
	 * return the number of days used for notifying about an expiring license
	 * <p>
	 * default: 10 days
	 * 
	 * @return number of days
	 */
	public int daysToNotifyExpiringLicense() {
		return 10;
	}

	/**
	 * return additional locations from where to load the license
	 * <p>
	 * default: null
	 * 
	 * @return array of paths
	 */
	public String[] getAdditionalLicenseFilePaths() {
		return null;
	}

	/**
	 * return whether a license feature should be checked out at application
	 * start up
	 * <p>
	 * default: false
	 * 
	 * @return boolean true to check out at application startup, false otherwise
	 */
	public boolean checkoutAtStartupOfUI() {
		return false;
	}
}
