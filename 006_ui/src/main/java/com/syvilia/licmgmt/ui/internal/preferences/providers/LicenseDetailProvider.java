/*
 * Builds the detail text for a selected license table row from its SyviliaLicenseFeature and its
 * FeatureInfo. getText picks one of three layouts: found, no license, or unused license. Each
 * layout joins small helpers that return "" for blank fields. A blank string counts as absent, so
 * whitespace-only values are left out. Links are wrapped in <A>…</A> tags.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.syvilia.licmgmt.FeatureInfo;
import com.syvilia.licmgmt.core.BasicFeatureInfo;
import com.syvilia.licmgmt.ui.SyviliaLicenseFeature;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;

public class LicenseDetailProvider {

	public static final String TEXT_INFO_DEFAULT = "<please select a license for more details>";

	public String getText(TableItemData element) {

		SyviliaLicenseFeature licenseFeature = element.getLicenseFeature();
		FeatureInfo licenseInfo = element.getFeatureInfo();

		String result = "";
		// The branch depends on which half of the row is null. With both present it uses the full
		// text, with no info it uses the "no license" text, and otherwise the feature is absent,
		// giving the unused-license text.
		if (licenseFeature != null && licenseInfo != null) {
			result = foundLicenseText(licenseFeature, licenseInfo);
		} else if (licenseInfo == null) {
			// License could not be found or is invalid
			result = noLicenseText(licenseFeature);
		} else if (licenseFeature == null) {
			// No license required for project but found unassigned license
			result = unusedLicenseText(licenseFeature, licenseInfo);
		} else {
			result = TEXT_INFO_DEFAULT;
		}
		return result;
	}

	private String foundLicenseText(SyviliaLicenseFeature licenseFeature, FeatureInfo licenseInfo) {
		StringBuilder result = new StringBuilder();
		// Every line ends in "\n" except the location line, and the link helper adds its own
		// leading newline.
		result.append("License for " + licenseFeature.getProductName() + " - " + licenseFeature.getFeatureName() + ".\n");
		result.append(getNoticeText(licenseInfo));
		result.append(getHostIdTest(licenseInfo));
		result.append(getExpirationDateText(licenseInfo));
		result.append(getMaintenanceText(licenseInfo));
		result.append(getVersionText(licenseFeature, licenseInfo));
		result.append(getLocationText(licenseInfo));
		result.append(getLinkText(licenseFeature));
		return result.toString();
	}

	private String unusedLicenseText(SyviliaLicenseFeature licenseFeature, FeatureInfo licenseInfo) {
		StringBuilder result = new StringBuilder();
		// Only the info is present here, so the header uses the license's own feature name. The
		// version and link helpers receive a null feature and handle it.
		result.append("Unused license for feature " + licenseInfo.getFeatureName() + ".\n");
		result.append(getNoticeText(licenseInfo));
		result.append(getHostIdTest(licenseInfo));
		result.append(getExpirationDateText(licenseInfo));
		result.append(getVersionText(licenseFeature, licenseInfo));
		result.append(getLocationText(licenseInfo));
		result.append(getLinkText(licenseFeature));
		return result.toString();
	}

	private String noLicenseText(SyviliaLicenseFeature licenseFeature) {
		String featureLink = getLink(licenseFeature);
		String productFeature = licenseFeature.getProductName() + " " + licenseFeature.getFeatureName();
		// With link L the text ends "Please obtain a valid license: <A>L</A>"; without a link it
		// ends "Please obtain a valid license.".
		String suffixMaybeWithLink = featureLink == null ? "." : ": <A>" + featureLink + "</A>";
		return "No license found for " + productFeature + ".\n"
				+ "Please obtain a valid license" + suffixMaybeWithLink;
	}

	private String getVersionText(SyviliaLicenseFeature licenseFeature, FeatureInfo licenseInfo) {
		String licenseFeatureVersion = licenseFeature == null ? null : licenseFeature.getLicenseFeatureVersion();
		String licenseVersion = licenseInfo == null ? null : licenseInfo.getVersion();

		// Version Information
		String result = "";
		if (!nullOrEmpty(licenseFeatureVersion)) {
			result = "Minimal required version: " + licenseFeatureVersion;
		}
		if (!nullOrEmpty(licenseVersion)) {
			// A feature needing "2.0" and a license with "2.1" give "Minimal required version:
			// 2.0, version found in license: 2.1". With only the license version, the text is
			// "Version found in license: 2.1".
			result = result + (result.isEmpty() ? "V" : ", v") + "ersion found in license: " + licenseVersion;
		}
		// The newline is always added, so with no versions at all this still returns "\n".
		result += "\n";
		return result;
	}

	private String getNoticeText(FeatureInfo licenseInfo) {
		String notice = licenseInfo.getNotice();
		if (!nullOrEmpty(notice)) {
			return "Notice: " + notice + "." + "\n";
		}
		return "";
	}

	private String getHostIdTest(FeatureInfo licenseInfo) {
		String hostId = licenseInfo.getHostId();
		if (!nullOrEmpty(hostId)) {
			return "Host-ID: " + hostId + "\n";
		}
		return "";
	}

	private String getExpirationDateText(FeatureInfo licenseInfo) {
		String expirationDate = licenseInfo.getExpirationDate();

		if (!nullOrEmpty(expirationDate)) {
			return "Expiration date: " + expirationDate + "\n";
		}
		return "";
	}

	private String getLocationText(FeatureInfo licenseInfo) {
		String licenseSource = licenseInfo.getLicenseSource();

		if (licenseInfo.getLicenseStatusEnum() == BasicFeatureInfo.LicenseStatus.BORROWED) {
			return "Location: License server (" + licenseSource + ")";			
		}
		
		String licenseFileName = licenseInfo.getLicenseFileName();
		if (!nullOrEmpty(licenseFileName)) {
			return "Location: " + licenseFileName;
		}

		if (!nullOrEmpty(licenseSource)) {
			return "Location: " + licenseSource;
		}

		return "Location: <none>";
	}

	private String getMaintenanceText(FeatureInfo licenseInfo) {
		String start = licenseInfo.getMaintenanceStart();
		String end = licenseInfo.getMaintenanceEnd();

		if (nullOrEmpty(start) && nullOrEmpty(end)) {
			return "";
		}

		String result = "";
		if (!nullOrEmpty(start)) {
			result = "start: " + start;
		}
		if (!nullOrEmpty(end)) {
			// With only an end date E the result is "Maintenance end: E\n"; with both dates, start
			// comes first, separated by ", ".
			result = result + (result.isEmpty() ? "" : ", ") + "end: " + end;
		}
		return "Maintenance " + result + "\n";
	}

	private String getLinkText(SyviliaLicenseFeature licenseFeature) {
		String featureLink = getLink(licenseFeature);
		return featureLink == null ? "" : "\nContact information: <A>" + featureLink + "</A>";
	}

	/**
	 * Returns null when the feature is null or its link is blank, so callers test only for null.
	 */
	public String getLink(SyviliaLicenseFeature licenseFeature) {
		if (licenseFeature != null) {
			String featureLink = licenseFeature.getFeatureLink();
			if (!nullOrEmpty(featureLink)) {
				return featureLink;
			}
		}
		return null;
	}

	private boolean nullOrEmpty(String expirationDate) {
		// trim makes a string of only spaces count as empty; this check serves every field, not
		// just dates.
		return (expirationDate == null) || expirationDate.trim().isEmpty();
	}

}
