package com.syvilia.licmgmt.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.syvilia.licmgmt.ui.UiTestPlatform;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagementUiActivatorTest {

	@TempDir
	static Path folder;

	@Test
	void contributedFeaturesOfBothTypesAndIcons() throws Exception {
		UiTestPlatform.start(folder);
		LicenseManagementUiActivator activator = LicenseManagementUiActivator.getDefault();
		assertEquals(UiTestPlatform.FEATURE_ID, activator.getLicenseFeatures().get(0).getLicenseFeatureId());
		assertEquals(1, activator.getLicenseFeatures().size());
		assertEquals(UiTestPlatform.OLDER_FEATURE_ID, activator.getSyviliaLicenseFeatures().get(0).getLicenseFeatureId());
		assertEquals(1, activator.getSyviliaLicenseFeatures().size());
		assertNotNull(activator.getImage("icons/buy.png"));
	}
}
