package com.syvilia.licmgmt;

import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxLicenseInfo;
import com.xformation.lmx.LmxStatus;

import java.util.List;

/**
 * Manage all access to license keys of one feature. A license manager can be
 * used to borrow licenses for additional client machines and check for expiry
 * of licenses associated with this feature.
 */
public interface ILicenseManager
{
	/**
	 * Sentinel values for getExpireTime. LicenseStatus reads EXPIRED as an expired license, and
	 * reads PERMANENT, when no feature info is present, as an unused one.
	 */
	public final static int EXPIRATION_TIME_WHEN_EXPIRED = -1;
	public final static int EXPIRATION_TIME_WHEN_PERMANENT = -2;
	public final static int EXPIRATION_TIME_WHEN_UNINITIALIZED = -3;

	/**
	 * Display texts. DISABLED reads "Deactivated", and NOT_CHECKED and MISSING match the texts of
	 * the LicenseStatus constants of the same meaning.
	 */
	public final static String STATUS_MESSAGE_VALID = "Valid";
	public final static String STATUS_MESSAGE_NOT_CHECKED = "Not checked";
	public final static String STATUS_MESSAGE_MISSING = "Missing";
	public final static String STATUS_MESSAGE_DISABLED = "Deactivated";

	/**
	 * Sets statusCache to current license status
	 *
	 * @return LMX_SUCCESS if license checkout was successful , else returns the
	 *         LmxStatus of the error
	 */
	LmxStatus acquire();

	String getFeatureId();

	boolean isCheckedOut();

	boolean isBorrowed();

	boolean isEnabled();

	boolean isTrial();

	String getFeatureVersion();

	/**
	 * Utility method that provides a simple status message regarding a
	 * license's status.
	 *
	 * @return The status message
	 */
	String getStatusMessage();

	/**
	 * @return A status code for the associated license.
	 */
	LicenseStatus getLicenseStatus();

	public LmxFeatureInfo getFeatureInfo();

	public List<LmxLicenseInfo> getLicenseInfos();

	/**
	 * LicenseStatus compares this value against the EXPIRATION_TIME_WHEN_* constants.
	 */
	public int getExpireTime();

	LmxStatus release();

	/**
	 * Assign a local network license to a station that does not have an
	 * acccess to the network.
	 *
	 * @param timeout
	 *           the number of days to borrow from the network
	 * @return {@link LmxStatus#LMX_SUCCESS} if successful, else LMX_FAIL.
	 */
	LmxStatus borrow( int timeout );

	LmxStatus unborrowAndRelease();

	LmxStatus unborrow();

	public boolean addListener( ILicenseChangedListener listener );

	public boolean removeListener( ILicenseChangedListener listener );
}
