package com.syvilia.licmgmt.example;

import com.syvilia.licmgmt.ui.SyviliaLicenseFeature;

/**
 * A licensed feature of the example product of the older type, which the startup check reports on.
 */
public class ExampleOlderLicenseFeature extends SyviliaLicenseFeature {

	@Override
	public String getProductName() {
		return "Example";
	}

	@Override
	public String getFeatureName() {
		return "Export";
	}

	@Override
	public String getLicenseFeatureId() {
		return "EXAMPLE_EXPORT";
	}

	@Override
	public String getLicenseFeatureVersion() {
		return "1.0";
	}
}
