/*
 * Maps each row's license type to fixed display text through a lookup table. A row gets blank text
 * if it has no feature info or if its status is MISSING. Only five types are in the table; any
 * other type returns null from the map lookup.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.xformation.lmx.LmxLicenseType;
import com.syvilia.licmgmt.LicenseStatus;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Label provider for the type column. Displays the license type as string,
 * using hard coded strings for the different license types.
 *
 */
public class TypeLabelProvider extends LicenseTableViewerLabelProvider {

	/**
	 * Double-brace initialisation builds an anonymous HashMap subclass for each provider instance.
	 * The serial warning is suppressed because that subclass declares no serialVersionUID.
	 */
	@SuppressWarnings("serial")
	Map<LmxLicenseType, String> typeToText = new HashMap<LmxLicenseType, String>() {
		{
			put(LmxLicenseType.LMX_TYPE_LOCAL, "File");
			put(LmxLicenseType.LMX_TYPE_NETWORK, "Floating");
			put(LmxLicenseType.LMX_TYPE_BORROW, "Floating (borrowed)");
			put(LmxLicenseType.LMX_TYPE_GRACE, "Floating (grace)");
			put(LmxLicenseType.LMX_TYPE_TRIAL, "Trial");
		}
	};

	/**
	 * The enabled-licenses map is only passed on to the base provider.
	 */
	public TypeLabelProvider(Map<String, Boolean> licensesEnabled) {
		super(licensesEnabled);
	}

	public String getText(Object element) {
		TableItemData data = (TableItemData) element;
		String type = "";
		if (data.getFeatureInfo() != null) {
			LmxLicenseType licenseType = data.getFeatureInfo().getLicenseType();
			// A MISSING row stays blank even when feature info and a license type are present.
			if (!data.getStatus().equals(LicenseStatus.MISSING)) {
				type = typeToText.get(licenseType);
			}
		}
		return type;
	}
}
