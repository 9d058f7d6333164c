/*
 * Turns the selected table row into label and value pairs for a details table. getElements builds
 * an insertion-ordered map from the row's license feature, its feature info and its license
 * manager's status message, then returns the map entries, so each element is a Map.Entry whose key
 * is the label. Values read from feature info go through getFeatureField, which yields null when
 * the info is absent or the value is blank. All null or blank entries are removed before
 * returning, so rows appear only for known data and in the order they were put.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxHostid;
import com.xformation.lmx.LmxLicenseType;
import com.syvilia.licmgmt.internal.LicenseVersion;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LicenseDetailsContentProvider implements IStructuredContentProvider {
	/**
	 * These labels become the visible keys of the details rows.
	 */
	private final String MAINTENANCE_START_KEY = "Maintenance Start";
	
	private final String MAINTENANCE_END_KEY = "Maintenance End";
	private final String COMMENT_KEY = "Comment";
	private final String EXPIRATION_DATE_KEY = "Expiration Date";
	private final String PRODUCT_VERSION_KEY = "Product Version";
	private final String LICENSE_VERSION_KEY = "License Version";
	private final String NODE_LOCKED_KEY = "Node-Locked";
	private final String LOCATION_KEY = "Location";
	private final String CONTACT_INFO_KEY = "Contact Info";
	private final String STATUS_KEY = "Status";
	private final String LICENSE_TYPE_KEY = "License Type";
	private final String FEATURE_ID = "Feature ID";
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		//NO-OP
	}

	@Override
	public void dispose() {
		// NO-OP
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a TableItemData with a non-null license feature, because the fill step
		// reads its id, minimal version and URL without a null check; feature info may be null.
		TableItemData currentlySelectedItem = (TableItemData) inputElement;
		AbstractLicenseFeature activeLicenseFeature = currentlySelectedItem.getLicenseFeature();
		LmxFeatureInfo activeLicenseFeatureInfo = currentlySelectedItem.getFeatureInfo();
		
		
		// LinkedHashMap keeps the put order, which becomes the row order of the details table.
		final Map<String,String> licenseDetailsMap = new LinkedHashMap<>();
		
		fillLicenseDetailsMap(activeLicenseFeatureInfo, currentlySelectedItem,activeLicenseFeature,licenseDetailsMap);
		
		// Each element is a Map.Entry of String to String, so the table's label providers must
		// read keys and values from entries.
		return licenseDetailsMap.entrySet().toArray();
	}

	
	private void fillLicenseDetailsMap(LmxFeatureInfo activeLicFeatureInfo,TableItemData currentlySelectedItem,
			AbstractLicenseFeature  activeLicenseFeature, Map<String,String> map) {
		
		map.put(FEATURE_ID, activeLicenseFeature.getLicenseFeatureId());
		
		// With no feature info the type is null, and its row is dropped by the later filtering.
		map.put(LICENSE_TYPE_KEY, activeLicFeatureInfo != null ? mapLmxLicTypeToUserReadableString(activeLicFeatureInfo) : null);
		
		String statusMessage  = currentlySelectedItem.getLicenseManager().getStatusMessage();
		
		// The status row is added only for a non-empty message; every other key is always put and
		// filtered afterwards.
		if(statusMessage != null && !statusMessage.isEmpty()) {
			map.put(STATUS_KEY, statusMessage);
		}
		
		map.put(EXPIRATION_DATE_KEY, getExpirationDate(activeLicFeatureInfo));
		
		map.put(MAINTENANCE_START_KEY, getFeatureField(activeLicFeatureInfo, LmxFeatureInfo::getMaintenanceStartDate));
		
		map.put(MAINTENANCE_END_KEY, getFeatureField(activeLicFeatureInfo, LmxFeatureInfo::getMaintenanceEndDate));
		
		map.put(PRODUCT_VERSION_KEY, activeLicenseFeature.getMinimalRequiredLicenseVersion());
		
		// Builds the version text from the major and minor numbers through LicenseVersion.
		map.put(LICENSE_VERSION_KEY, getFeatureField(activeLicFeatureInfo, f ->
		 new LicenseVersion(f.getMajorVer(),f.getMinorVer()).getVersionString()));
		
		
		map.put(LOCATION_KEY, getFeatureField(activeLicFeatureInfo, LmxFeatureInfo::getPath));
		
		map.put(NODE_LOCKED_KEY, getHostIdText(activeLicFeatureInfo));
		
		map.put(COMMENT_KEY, getFeatureField(activeLicFeatureInfo, LmxFeatureInfo::getComment));
		
		map.put(CONTACT_INFO_KEY, activeLicenseFeature.getFeatureUrl());
		
		// Remove entries with (null or empty) values
		removeEntriesWithEmptyValues(map);
		// Runs after filtering and changes the location only when its value equals Securestore
		// exactly; any other path is shown unchanged.
		map.replace(LOCATION_KEY, "Securestore", "Internal");
	}

	private String mapLmxLicTypeToUserReadableString(LmxFeatureInfo activeLicFeatureInfo) {
		switch(activeLicFeatureInfo.getLicenseType()) {
			case LMX_TYPE_LOCAL:
				return "Local";
			case LMX_TYPE_NETWORK:
				return "Floating";
			case LMX_TYPE_BORROW:
				return "Borrowable";
			case LMX_TYPE_TRIAL:
				return "Trial";
			case LMX_TYPE_GRACE:
				return "Grace period";
			default:
				// Any license type other than these five stops the details from being built with
				// an IllegalStateException.
				throw new IllegalStateException("At the moment, we use only the above license types.");	
		}
	}

	private void removeEntriesWithEmptyValues(Map<String, String> map) {
		map.entrySet().removeIf(e -> e.getValue() == null || e.getValue().trim().isEmpty());
	}

	private String getExpirationDate(LmxFeatureInfo activeLicFeatureInfo) {
		return getFeatureField(activeLicFeatureInfo, f -> {
			String endDate = f.getEndDate();
			// A missing or blank end date shows as permanent, so a borrowed license with actual
			// expire time X gives "permanent (borrowed until X)"; trial licenses show only the
			// actual expire time.
			String endDateOrPermanent = endDate != null && !endDate.trim().isEmpty() ? endDate : "permanent";
			String expireDate = f.getActualExpireTime();
			
			if(LmxLicenseType.LMX_TYPE_TRIAL.equals(f.getLicenseType())) {
				return expireDate;
			}
			else if(LmxLicenseType.LMX_TYPE_BORROW.equals(f.getLicenseType())) {
				return endDateOrPermanent + " (borrowed until " + expireDate + ")";
			}
			else if (LmxLicenseType.LMX_TYPE_GRACE.equals(f.getLicenseType())) {
			    return endDateOrPermanent + " (grace period until " + expireDate + ")";
			    
			} 			
			return endDateOrPermanent;
		});
	}

	private String getHostIdText(LmxFeatureInfo licenseInfo) {
		return getFeatureField(licenseInfo, f -> {
			List<LmxHostid> hostIds = f.getClientLicenseHostid();
			// Host ids are joined with commas after a Host-ID: prefix, so ids A and B give
			// "Host-ID: A, B"; no ids give null and the node-locked row is omitted.
			String hostidList = hostIds != null && !hostIds.isEmpty()
			? "Host-ID: " + hostIds.stream().map(LmxHostid::getValue).collect(Collectors.joining(", ")) : null;
			return hostidList;
		});
	}
	
	private String getFeatureField(LmxFeatureInfo activeLicenseFeatureInfo, Function<LmxFeatureInfo,String> getter) {
		if (activeLicenseFeatureInfo == null) {
			return null;
		}
		
		String value = getter.apply(activeLicenseFeatureInfo);
		
		// Blank values count as absent, so callers can treat null as the single no-value marker.
		if (value != null && !value.trim().isEmpty()) {
			return value;
		}
		return null;
	}
	
}
