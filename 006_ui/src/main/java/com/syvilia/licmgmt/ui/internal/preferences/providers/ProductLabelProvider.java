/*
 * Produces the product column text. Rows with a license feature show the feature's product name,
 * passed through the helper so that it carries the fixed prefix. Every row without a license
 * feature shows "???".
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.xformation.lmx.LmxFeatureInfo;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.util.Map;

/**
 * 
 * Provider for the product column, which displays the product name. For
 * unrecognized licenses it displays "???".
 * 
 */
public class ProductLabelProvider extends LicenseTableViewerLabelProvider {


	/**
	 * The enabled-licenses map is only passed on to the shared base provider.
	 */
	public ProductLabelProvider(Map<String, Boolean> licensesEnabled) {
		super(licensesEnabled);
	}

	public String getText(Object element) {
		TableItemData data = (TableItemData) element;
		AbstractLicenseFeature licenseFeature = data.getLicenseFeature();
		if (licenseFeature != null) {
			String productName = licenseFeature.getProductName();
			// The helper calls startsWith on the name, so the feature's product name must not be
			// null.
			return EclipseLicenseHelper.INSTANCE.ensureItemisProductName(productName);
		} else {
			LmxFeatureInfo featureInfo = data.getFeatureInfo();
			if (featureInfo != null) {
				
				String featureName = "";
				if (featureInfo.getFeatureName() != null) {
					featureName = featureInfo.getFeatureName();
				}
				
				int sep = featureName.lastIndexOf('.');
				if (sep > 1) {
					featureName.substring(0, sep);
				}
	
			}
			// This is reached for every row that has no license feature, whether or not feature
			// info is present.
			return "???";
		}
	}
	
}
