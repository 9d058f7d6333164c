/*
 * Supplies the checkbox state of license rows from a shared map of license feature ids to enabled
 * flags, and checks every row unless its id maps to false.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.Map;

import org.eclipse.jface.viewers.ICheckStateProvider;

public class LicenseEnabledProvider implements ICheckStateProvider {

	private Map<String, Boolean> toBeSavedLicenseEnabledSettings;

	public LicenseEnabledProvider(Map<String, Boolean> toBeSavedLicenseEnabledSettings) {
		this.toBeSavedLicenseEnabledSettings = toBeSavedLicenseEnabledSettings;
	}

	@Override
	public boolean isChecked(Object element) {
		boolean ret = true;
		// Elements that are not TableItemData are always reported as checked.
		if (element instanceof TableItemData) {
			TableItemData itemData = (TableItemData) element;
			String licenseFeatureId = itemData.getLicenseFeature() != null ? itemData.getLicenseFeature().getLicenseFeatureId() : null;

			Boolean value = toBeSavedLicenseEnabledSettings.get(licenseFeatureId);

			// Licenses without a stored setting count as enabled.
			boolean givenLicenseIdMapsToNull = value == null;

			// Only an explicit false unchecks the box; a missing or null entry leaves it checked.
			if (!givenLicenseIdMapsToNull && !value) {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public boolean isGrayed(Object element) {
		return false;
	}
	
	public String getToolTipText(Object element) {
		
		TableItemData elem = (TableItemData) element;
		
		// The tooltip offers enabling only for rows whose status is DEACTIVATED; every other
		// status offers disabling.
		switch(elem.getStatus()) {
		
		case DEACTIVATED:
			return "Enable License";
		default:
			return "Disable License";
		}
	}

}
