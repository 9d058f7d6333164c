/*
 * Checks CoreLicenseUtils.getLicenseVersion: 2.13.4.beta.1 gives major 2 and minor 13, a missing
 * minor stays 0 as in 7, and a non-numeric part is refused.
 */
package com.syvilia.licmgmt.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CoreLicenseUtilsTest {

	@Test
	void versionPartsAreOptional() {
		LicenseVersion version = CoreLicenseUtils.getLicenseVersion("2.13.4.beta.1");
		assertEquals(2, version.getMajor());
		assertEquals(13, version.getMinor());
		assertEquals(0, CoreLicenseUtils.getLicenseVersion("7").getMinor());
		assertThrows(IllegalArgumentException.class, () -> CoreLicenseUtils.getLicenseVersion("2.x"));
	}
}
