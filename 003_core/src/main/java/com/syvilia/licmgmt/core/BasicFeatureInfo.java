/*
 * Holds the fixed details of one licensed feature, set once through the constructor and read back
 * through getters. createDisabledFeatureInfo builds a placeholder with status DISABLED, type
 * UNNOWN and -1 for the numeric fields. toString prints only the fields that are non-null, one
 * aligned line each. equals and hashCode depend only on rawFeatureString and licenseSource. Two
 * instances that differ in status, dates or counts are therefore equal when those two strings
 * match.
 */
package com.syvilia.licmgmt.core;

import java.util.Date;

/**
 * Class to display feature information
 *
 *
 */
public class BasicFeatureInfo {

	public static enum LicenseStatus {
		VALID,
		BORROWED,
		EXPIRED,
		INVALID_VENDOR,
		WRONG_HOST,
		UNKNOWN, 
		DISABLED;
	}

	public static enum LicenseType {
		FILE,
		FLOATING_BORROWABLE,
		FLOATING_NON_BORROWABLE,
		FLOATING_GRACE,
		TRIAL,
		UNNOWN;
	}
	
	public static BasicFeatureInfo createDisabledFeatureInfo(String featureCode){
		// featureCode fills featureName, featureIdentifier and rawFeatureString. licenseSource is
		// the empty string. Both strings that hashCode and equals dereference are therefore
		// non-null here.
		return new BasicFeatureInfo(null, featureCode, null, null, -1, featureCode, null, null, null, "", featureCode, LicenseStatus.DISABLED, null, LicenseType.UNNOWN, -1, null, null, null);
	}
	
	private final String vendorName;

	private final String featureName;

	private final String version;

	private final String expirationDate;

	/**
	 * Day count paired with expirationDate; toString shows it only when expirationDate is
	 * non-null. The disabled placeholder stores -1.
	 */
	private final int expirationDays;

	private final String featureIdentifier;

	private final String notice;

	private final String hostId;

	/**
	 * Kept as text rather than a number and printed as given.
	 */
	private final String count;
	
	private final String licenseSource;
	
	private final String rawFeatureString;
	
	private final LicenseStatus licenseStatus;
	
	private final String licenseFileName;
	
	private final LicenseType licenseType;
	
	private final int maxBorrowHours;
	
	private final Date borrowExpirationDate;

	private final String maintenanceStart;

	private final String maintenanceEnd;

	public BasicFeatureInfo(String vendorName, String featureName, String version,
			String expirationDate, int expirationDays,
			String featureIdentifier, String notice, String hostId,
			String count, String licenseSource, String rawFeatureString,
			LicenseStatus licenseStatus, String licenseFileName, LicenseType licenseType, int maxBorrowHours, Date borrowedExpirationDate,
			String maintenanceStart, String maintenanceEnd) {
		super();
		this.vendorName = vendorName;
		this.featureName = featureName;
		this.version = version;
		this.expirationDate = expirationDate;
		this.expirationDays = expirationDays;
		this.featureIdentifier = featureIdentifier;
		this.notice = notice;
		this.hostId = hostId;
		this.count = count;
		this.licenseSource = licenseSource;
		this.rawFeatureString = rawFeatureString;
		this.licenseStatus = licenseStatus;
		this.licenseFileName = licenseFileName;
		this.licenseType = licenseType;
		this.maxBorrowHours = maxBorrowHours;
		// The parameter borrowedExpirationDate is stored in the field borrowExpirationDate.
		this.borrowExpirationDate = borrowedExpirationDate;
		this.maintenanceStart = maintenanceStart;
		this.maintenanceEnd = maintenanceEnd;
	}

	public String getCount() {
		return count;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getVersion() {
		return version;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public int getExpirationDays() {
		return expirationDays;
	}

	public String getFeatureIdentifier() {
		return featureIdentifier;
	}

	public String getNotice() {
		return notice;
	}

	public String getHostId() {
		return hostId;
	}

	public String getFeatureName() {
		return featureName;
	}

	public LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}

	public String getLicenseSource() {
		return licenseSource;
	}
	
	public String getLicenseFileName() {
		return licenseFileName;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}
	
	public int getMaxBorrowHours() {
		return maxBorrowHours;
	}
	
	public Date getBorrowExpirationDate() {
		return borrowExpirationDate;
	}

	public String getMaintenanceStart() {
		return maintenanceStart;
	}

	public String getMaintenanceEnd() {
		return maintenanceEnd;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		if (featureName != null)
			result.append("Feature Name:      ").append(featureName).append("\n");
		if (featureIdentifier != null)
			result.append("Feature:           ").append(featureIdentifier).append("\n");
		if (version != null)
			result.append("Version:           ").append(version).append("\n");
		// The day count follows the date in brackets, for example "Expiration Date:   X (12
		// days)".
		if (expirationDate != null)
			result.append("Expiration Date:   ").append(expirationDate).append(" (").append(expirationDays).append(" days)\n");
		// Start and end share one line, and either part may be absent. With only an end value the
		// line reads "Maintenance End: X".
		if (maintenanceStart != null || maintenanceEnd != null) {
			result.append("Maintenance");
			if (maintenanceStart != null)
				result.append(" Start: ").append(maintenanceStart);
			if (maintenanceEnd != null)
				result.append(" End: ").append(maintenanceEnd);
			result.append("\n");
		}
		if (vendorName != null)
			result.append("Vendor:            ").append(vendorName).append("\n");
		if (notice != null)
			result.append("Notice:            ").append(notice).append("\n");
		if (hostId != null)
			result.append("Host ID:           ").append(hostId).append("\n");
		if (count != null)
			result.append("Count:             ").append(count).append("\n");
		if (licenseSource != null)
			result.append("License source:    ").append(licenseSource).append("\n");
		// Returns the empty string when every printed field is null. Status, type, file name,
		// borrow hours, borrow expiration and the raw string are never printed.
		return result.toString();
	}
	
	@Override
	public int hashCode() {
		// XOR of the same two hashes that equals compares, so equal instances always get equal
		// hash codes.
		return rawFeatureString.hashCode() ^ licenseSource.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without a cast.
		if (!(obj instanceof BasicFeatureInfo))
			return false;
		else if (rawFeatureString.equals(((BasicFeatureInfo) obj).rawFeatureString) && licenseSource.equals(((BasicFeatureInfo) obj).licenseSource))
			return true;
		return false;
	}

}
