/*
 * Static helpers that connect UI license features to license managers. collectAndCheckoutLicenses
 * checks each feature's license and records its details, with null standing for a failed check;
 * LicenseChecker turns the result into notifications. The release methods turn features or their
 * details into feature ids. They then release, across all registered license managers, only the
 * checked-out licenses of the requested kinds: file and trial, or floating. The remaining methods
 * build license managers for a feature and read the license server location from preferences.
 */
package com.syvilia.licmgmt.ui.internal.utils;

import com.syvilia.licmgmt.FeatureInfo;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.LicenseManager;
import com.syvilia.licmgmt.core.BasicFeatureInfo;
import com.syvilia.licmgmt.core.BasicFeatureInfo.LicenseType;
import com.syvilia.licmgmt.core.BasicLicenseException;
import com.syvilia.licmgmt.core.BasicLicenseManager;
import com.syvilia.licmgmt.core.LicenseManagerRegistry;
import com.syvilia.licmgmt.core.lm.AbstractLicenseManager;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.SyviliaLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SyviliaLicenseHelper {

	/**
	 * These type sets decide which checked-out licenses a release call may drop.
	 */
	private static final Set<LicenseType> LICENSE_TYPES_FILE_AND_TRIAL = EnumSet.of(LicenseType.FILE, LicenseType.TRIAL);
	private static final Set<LicenseType> LICENSE_TYPES_ALL_FLOATING = EnumSet.of(LicenseType.FLOATING_BORROWABLE, LicenseType.FLOATING_GRACE, LicenseType.FLOATING_NON_BORROWABLE);

	public static Map<SyviliaLicenseFeature, FeatureInfo> collectAndCheckoutLicenses(Collection<SyviliaLicenseFeature> featuresRequiringLicense) {
		// Holds one entry per input feature, failures included; being a HashMap, it keeps no input
		// order.
		Map<SyviliaLicenseFeature, FeatureInfo> map = new HashMap<>();
		for (SyviliaLicenseFeature feature : featuresRequiringLicense) {
			try {
				LicenseManager licManager = getLicenseManager(feature);
				// checkLicense runs before getLicenseDetails, so when it throws, no details come
				// from this manager.
				licManager.checkLicense();
				FeatureInfo licenseDetails = licManager.getLicenseDetails();
				map.put(feature, licenseDetails);
			} catch (LicenseException e) {
				// the details of a disabled license are still collected
				if ((e.getMessage() != null) && e.getMessage().contains("is disabled")) {
					try {
						FeatureInfo licenseDetails = SyviliaLicenseHelper.getLicenseManager(feature).getLicenseDetails();
						map.put(feature, licenseDetails);
					} catch (LicenseException e1) {
						// If even the details cannot be read, the message of the original
						// exception is logged and the feature maps to null.
						LicenseManagementUiActivator.logWarningMessage(e.getMessage());
						map.put(feature, null);
					}
				} else {
					LicenseManagementUiActivator.logWarningMessage(e.getMessage());
					map.put(feature, null);
				}
			}
		}
		return map;

	}

	public static void releaseFileAndTrialLicenses(Collection<SyviliaLicenseFeature> featuresRequiringLicense) {
		// Null features are dropped, and duplicate ids collapse into one set entry.
		Set<String> featureIds = featuresRequiringLicense.stream().filter(f -> f != null).map(feature -> feature.getLicenseFeatureId()).collect(Collectors.toSet());
		releaseLicenses(featureIds, LICENSE_TYPES_FILE_AND_TRIAL);
	}

	public static void releaseFloatingLicenses(Collection<FeatureInfo> featureInfos) {
		// The feature name from the details is the id matched against each manager's feature spec
		// code.
		Set<String> featureIds = featureInfos.stream().filter(f -> f != null).map(feature -> feature.getFeatureName()).collect(Collectors.toSet());
		releaseLicenses(featureIds, LICENSE_TYPES_ALL_FLOATING);
	}

	private static void releaseLicenses(Set<String> featureIds, Set<BasicFeatureInfo.LicenseType> licenseTypes) {
		// Every registered manager is visited. A license is released only if the manager's spec
		// code is in the id set, it is checked out, and its license type is in the given set. A
		// failure with one manager is logged, and the loop goes on with the next.
		for (AbstractLicenseManager licenseManager : LicenseManagerRegistry.getAllLicenseManager()) {
			try {
				if (featureIds.contains(licenseManager.getFeatureSpecCode()) && licenseManager.isCheckedOut()) {
					BasicFeatureInfo details = licenseManager.getLicenseDetails();
					if (licenseTypes.contains(details.getLicenseType())) {
						licenseManager.releaseLicense();
					}
				}
			} catch (BasicLicenseException e) {
				LicenseManagementUiActivator.logWarningMessage(e.getMessage());
			}
		}
	}

	public static LicenseManager getLicenseManager(SyviliaLicenseFeature feature) throws LicenseException {
		String featureId = feature.getLicenseFeatureId();
		String featureVer = feature.getLicenseFeatureVersion();
		return LicenseManager.createLicenseManager(feature.getAdditionalLicenseFilePaths(), featureId, featureVer);
	}

	public static AbstractLicenseManager getInternalLicenseManager(SyviliaLicenseFeature feature) throws BasicLicenseException {
		String featureId = feature.getLicenseFeatureId();
		String featureVer = feature.getLicenseFeatureVersion();
		// Unlike getLicenseManager, the additional paths are first expanded into the full list of
		// license paths before the basic manager is created.
		String[] allLicensePaths = LicenseManager.getLicensePaths(feature.getAdditionalLicenseFilePaths());
		return BasicLicenseManager.createNewLicenseManager(allLicensePaths, featureId, featureVer);
	}

	public static String getServerPathFromPreferences() {
		// Returns null unless both address and port are non-empty; otherwise it joins them with a
		// percent sign, so address host and port 27000 give host%27000.
		String address = LicensePreferences.getLicenseServerAddress();
		if (address.isEmpty())
			return null;

		String port = LicensePreferences.getLicenseServerPort();
		if (port.isEmpty())
			return null;

		return address + "%" + port;
	}
}
