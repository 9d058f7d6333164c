/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

import java.util.ArrayList;
import java.util.List;

/** What LM-X reports of a licensed feature. The stand-in never grants one. */
public class LmxFeatureInfo {
	/**
	 * No field is ever assigned in this stub, so every getter gives null, 0 or an empty list,
	 * whereas the real class holds the values LM-X reports of a feature.
	 */
	private String vendorName;
	private String featureName;
	private int majorVer;
	private int minorVer;
	private String endDate;
	private String actualExpireTime;
	private String uniqueID;
	private String comment;
	private String options;
	private String path;
	private String maintenanceStartDate;
	private String maintenanceEndDate;
	private int availableLicCount;
	private int borrowHours;
	private int actualBorrowHours;
	private int hostidActualMatchRate;
	private LmxLicenseType licenseType;
	private final List<LmxHostid> clientLicenseHostid = new ArrayList<>();

	public String getVendorName() {
		return vendorName;
	}

	public String getFeatureName() {
		return featureName;
	}

	public int getMajorVer() {
		return majorVer;
	}

	public int getMinorVer() {
		return minorVer;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getActualExpireTime() {
		return actualExpireTime;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public String getComment() {
		return comment;
	}

	public String getOptions() {
		return options;
	}

	public String getPath() {
		return path;
	}

	public String getMaintenanceStartDate() {
		return maintenanceStartDate;
	}

	public String getMaintenanceEndDate() {
		return maintenanceEndDate;
	}

	public int getAvailableLicCount() {
		return availableLicCount;
	}

	public int getBorrowHours() {
		return borrowHours;
	}

	public int getActualBorrowHours() {
		return actualBorrowHours;
	}

	public int getHostidActualMatchRate() {
		return hostidActualMatchRate;
	}

	public LmxLicenseType getLicenseType() {
		return licenseType;
	}

	public List<LmxHostid> getClientLicenseHostid() {
		return clientLicenseHostid;
	}
}
