package com.syvilia.licmgmt;

import com.syvilia.licmgmt.core.BasicFeatureInfo;

import java.util.Date;

/**
 * Information about a single licensed feature. There are various getters to
 * obtain the feature state information.
 */

public final class FeatureInfo {

	// we're always loading internally a BasicFeatureInfo object, so
	// this is a simple "decorator" implementation
	private final BasicFeatureInfo other;

	/**
	 * Package-private, so instances come from LicenseManager, which wraps either a created
	 * manager's details or a disabled-feature placeholder.
	 */
	FeatureInfo(BasicFeatureInfo other) {
		this.other = other;
	}

	public String getCount() {
		return other.getCount();
	}

	public String getVendorName() {
		return other.getVendorName();
	}

	public String getVersion() {
		return other.getVersion();
	}

	public String getExpirationDate() {
		return other.getExpirationDate();
	}

	/**
	 * @return number of days until this feature will expire; if a license is
	 *         invalid, the value is 0; if a permanent license is available, the
	 *         value is -1
	 */
	public int getExpirationDays() {
		return other.getExpirationDays();
	}

	public String getFeatureIdentifier() {
		return other.getFeatureIdentifier();
	}

	public String getNotice() {
		return other.getNotice();
	}

	public String getHostId() {
		return other.getHostId();
	}

	public String getFeatureName() {
		return other.getFeatureName();
	}

	/**
	 * @return See {@link BasicFeatureInfo#getLicenseStatus()}.
	 * @deprecated - Use {@link #getLicenseStatusEnum()} instead.
	 */
	@Deprecated
	public String getLicenseStatus() {
		// The deprecated string form is the enum constant's name.
		return other.getLicenseStatus().name();
	}

	public BasicFeatureInfo.LicenseStatus getLicenseStatusEnum() {
		return other.getLicenseStatus();
	}

	/**
	 * @deprecated Use {@link #getLicenseSource()} instead.
	 */
	@Deprecated
	public String getLicenseFilePath() {
		// Returns the same value as getLicenseSource(); it is kept only under the old name.
		return other.getLicenseSource();
	}

	/**
	 * Returns the source from which the license was retrieved, such as:
	 * <ol>
	 * <li>a path on the file system</li>
	 * <li>server parameters: "port@hostpath"</li>
	 * </ol>
	 * 
	 * @return See {@link BasicFeatureInfo#getLicenseSource()} .
	 */
	public String getLicenseSource() {
		return other.getLicenseSource();
	}

	/**
	 * 
	 * @return If the used license is a network or offline file license, the
	 *         name of the accessed file. If the used license is a node-locked
	 *         one without using a license server, the path of that file.
	 */
	public String getLicenseFileName() {
		return other.getLicenseFileName();
	}

	public BasicFeatureInfo.LicenseType getLicenseType() {
		return other.getLicenseType();
	}

	public int getMaxBorrowHours() {
		return other.getMaxBorrowHours();
	}

	public Date getBorrowExpirationDate() {
		return other.getBorrowExpirationDate();
	}

	/**
	 * @return The start date of maintenance, of format "1-jan-2010". If the
	 *         date is noted in the license, the returned value is not null. If
	 *         the initialization of the feature failed, an empty string is
	 *         returned.
	 */
	public String getMaintenanceStart() {
		return other.getMaintenanceStart();
	}

	/**
	 * @return The end date of maintenance, of format "1-jan-2010". This is
	 *         usually the expiration date of the license. If the date is noted
	 *         in the license, the returned value is not null. If the
	 *         initialization of the feature failed, an empty string is
	 *         returned.
	 */
	public String getMaintenanceEnd() {
		return other.getMaintenanceEnd();
	}

	@Override
	public String toString() {
		return other.toString();
	}

	@Override
	public int hashCode() {
		// The hash comes from the wrapped object so that it stays consistent with equals.
		return other.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FeatureInfo))
			return false;
		// Two wrappers are equal when their wrapped infos are equal, not only when they wrap the
		// same object.
		return other.equals(((FeatureInfo) obj).other);
	}
}
