package com.syvilia.licmgmt.example;

import com.syvilia.licmgmt.ui.AbstractLicenseFeature;

/**
 * The licensed feature of the example product, as the license preference page and the dialogs show it.
 */
public class ExampleLicenseFeature extends AbstractLicenseFeature {

	/**
	 * The id the license service is asked about for this feature.
	 */
	public static final String FEATURE_ID = "EXAMPLE_EDITOR";

	/**
	 * The lowest license version that is accepted for the feature.
	 */
	public static final String VERSION = "1.0";

	@Override
	public String getLicenseFeatureId() {
		return FEATURE_ID;
	}

	@Override
	public String getProductName() {
		return "Example";
	}

	@Override
	public String getFeatureName() {
		return "Editor";
	}

	@Override
	public String getMinimalRequiredLicenseVersion() {
		return VERSION;
	}
}
