/*
 * Converts a license-library feature record into the shared BasicFeatureInfo. The constructor
 * pulls most fields straight from the record and asks the Lmx handle for the expiry count and the
 * hostname host id. Static helpers derive the status, the type and the parsed actual expiry date.
 */
package com.syvilia.licmgmt.core.lm.lmx.internal;

import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxException;
import com.syvilia.licmgmt.core.BasicFeatureInfo;
import com.syvilia.licmgmt.core.DateUtils;

import java.util.Date;

/** Relevant implementation details for LMX based FeatureInfo. */
public class LmxFeatureInfo extends BasicFeatureInfo {

	public LmxFeatureInfo(Lmx lmx, com.xformation.lmx.LmxFeatureInfo featureInfo) throws LmxException {
		// The expiry value is divided by 24 and rounded up via +23; for example 25 gives 48/24 =
		// 2, 24 gives 1, and 0 gives 0.
		super(featureInfo.getVendorName(), featureInfo.getFeatureName(),
				featureInfo.getMajorVer() + "." + featureInfo.getMinorVer(), featureInfo.getEndDate(),
				(lmx.getExpireTime(featureInfo.getFeatureName()) + 23) / 24,
				featureInfo.getUniqueID(), featureInfo.getComment(), lmx.hostidSimple(LmxHostidType.LMX_HOSTID_HOSTNAME),
				Integer.toString(featureInfo.getAvailableLicCount()), 
				featureInfo.getPath(), featureInfo.toString(), extractLicenseStatus(featureInfo), 
				featureInfo.getPath(), extractLicenseType(featureInfo), featureInfo.getBorrowHours(), 
				extractActualExpireTime(featureInfo), featureInfo.getMaintenanceStartDate(), featureInfo.getMaintenanceEndDate());
	}
	
	private static Date extractActualExpireTime(com.xformation.lmx.LmxFeatureInfo featureInfo){
		// A null or empty string yields a null date instead of being parsed.
		if(featureInfo.getActualExpireTime() == null || featureInfo.getActualExpireTime().isEmpty())
			return null;
		return DateUtils.convert(featureInfo.getActualExpireTime(), "yyyy-MM-dd HH:mm");
	}
	
	private static LicenseStatus extractLicenseStatus(com.xformation.lmx.LmxFeatureInfo featureInfo){
		int licenseType = featureInfo.getLicenseType().getValue();
		LicenseStatus status = LicenseStatus.VALID;
		// Only type value 2 yields BORROWED; every other value stays VALID.
		switch (licenseType) {
			case 2:
			status = LicenseStatus.BORROWED;
			default:
		}
		return status;
	}
	
	private static LicenseType extractLicenseType(com.xformation.lmx.LmxFeatureInfo featureInfo){
		int licenseType = featureInfo.getLicenseType().getValue();
		// Values outside 0–4 leave the result as UNNOWN.
		LicenseType type = LicenseType.UNNOWN;
		switch (licenseType) {
			case 0:
				type = LicenseType.FILE;
				break;
			case 1:
				// For type 1, a positive borrow-hours count marks the license as borrowable.
				type = featureInfo.getBorrowHours() > 0 ? LicenseType.FLOATING_BORROWABLE : LicenseType.FLOATING_NON_BORROWABLE;
				break;
			case 2:
				type = LicenseType.FLOATING_BORROWABLE;
				break;
			case 4:
				type = LicenseType.TRIAL;
				break;
			case 3:
				type = LicenseType.FLOATING_GRACE;
				break;
			default:
		}
		return type;
	}
}
