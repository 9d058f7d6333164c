/*
 * Checks that copyLicense creates a missing target folder, and that copying a file into the folder
 * it already lies in returns null and leaves its content intact.
 */
package com.syvilia.licmgmt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseUtilsTest {

	@TempDir
	Path folder;

	@Test
	void copyLicenseKeepsAFileThatIsAlreadyInTheTargetFolder() throws Exception {
		Path license = Files.writeString(folder.resolve("product.lic"), "FEATURE X\n");
		assertNull(LicenseUtils.copyLicense(license.toString(), folder.resolve("licenses").toString()));
		// Here source and target are the same file.
		assertNull(LicenseUtils.copyLicense(license.toString(), folder.toString()));
		assertEquals("FEATURE X\n", Files.readString(license));
		assertEquals("FEATURE X\n", Files.readString(folder.resolve("licenses/product.lic")));
	}
}
