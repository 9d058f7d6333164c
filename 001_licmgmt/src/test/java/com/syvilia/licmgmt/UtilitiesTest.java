/*
 * Tests the standalone helpers: copying a license file, the log file in the user's home folder,
 * version conversions, serialising boolean maps for the preferences, the list of license paths,
 * day and hour texts, and JarSignatureVerifier on unsigned, empty and unreadable input. Each test
 * gets its own temporary folder; only the logging test reads files outside it.
 */
package com.syvilia.licmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilia.licmgmt.internal.LicenseVersion;
import com.syvilia.licmgmt.internal.LoggingHelper;
import com.syvilia.licmgmt.internal.utils.DateUtils;
import com.syvilia.licmgmt.internal.utils.JarSignatureVerifier;
import com.syvilia.licmgmt.internal.utils.PathUtils;
import com.syvilia.licmgmt.internal.utils.SerializeUtils;
import com.syvilia.licmgmt.utils.LicenseUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

	@TempDir
	Path folder;

	@Test
	void copyLicenseIntoANewFolder() throws Exception {
		// copyLicense returns null on success and an error text otherwise; the target folder does
		// not exist yet when it is called.
		Path license = Files.writeString(folder.resolve("product.lic"), "FEATURE X\n");
		Path target = folder.resolve("licenses");
		assertNull(LicenseUtils.copyLicense(license.toString(), target.toString()));
		assertEquals("FEATURE X\n", Files.readString(target.resolve("product.lic")));
		// a file that is already in the target folder stays as it is
		assertNull(LicenseUtils.copyLicense(target.resolve("product.lic").toString(), target.toString()));
		assertEquals("FEATURE X\n", Files.readString(target.resolve("product.lic")));
		assertEquals("The selected file does not exist.",
				LicenseUtils.copyLicense(folder.resolve("none.lic").toString(), target.toString()));
	}

	@Test
	void errorsAreLoggedWithTheirStackTrace() throws Exception {
		// nanoTime makes the message unique, so an entry from an earlier run cannot satisfy the
		// check.
		String message = "Import failed at " + System.nanoTime();
		LoggingHelper.error(message, new IllegalStateException("no license file"));
		String log = "";
		// Every file whose name starts with syvilia_license.log is read, so the entry is found
		// whichever of them holds it.
		for (File file : new File(PathUtils.getUserHomePath()).listFiles((dir, name) -> name.startsWith("syvilia_license.log"))) {
			log += Files.readString(file.toPath());
		}
		// The severity is padded in brackets, followed by the message, a line separator, and the
		// exception's class and text.
		assertTrue(log.contains("[     SEVERE] " + message + System.lineSeparator() + IllegalStateException.class.getName()
				+ ": no license file"));
	}

	@Test
	void versionConversions() {
		// 2.13.1_qualifier gives 2.013001: minor 13 and micro 1 are each padded to three digits
		// and the qualifier is dropped; a version with only two parts is refused.
		assertEquals("2.013001", LicenseUtils.convertEclipseToLicenseVersion("2.13.1_qualifier"));
		assertThrows(IllegalArgumentException.class, () -> LicenseUtils.convertEclipseToLicenseVersion("2.13"));
		assertEquals("0.8.1", LicenseUtils.convertToBundleVersion("0.8.1").toString());

		// The version string keeps only major.minor, yet compareTo still sees the micro, so 2.5.1
		// is above 2.5; parts compare as numbers, so 2.5 is below 2.10.
		LicenseVersion version = LicenseVersion.createLicenseVersion("2.5.1");
		assertEquals("2.5", version.getVersionString());
		assertTrue(version.compareTo(LicenseVersion.createLicenseVersion("2.5")) > 0);
		assertTrue(version.compareTo(LicenseVersion.createLicenseVersion("2.10")) < 0);
		// A single part or a non-numeric part is refused.
		assertThrows(IllegalArgumentException.class, () -> LicenseVersion.createLicenseVersion("2"));
		assertThrows(IllegalArgumentException.class, () -> LicenseVersion.createLicenseVersion("2.x"));
	}

	@Test
	void serializeKeepsOnlyValuesOtherThanTheDefault() throws Exception {
		// With the default true, only the false entries are written, sorted and joined by commas,
		// while true and null entries are left out; a map with nothing to write gives null.
		Map<String, Boolean> map = new HashMap<>();
		map.put("B", false);
		map.put("A", false);
		map.put("C", true);
		map.put("D", null);
		assertEquals("A,B", SerializeUtils.serialize(map, true));
		assertNull(SerializeUtils.serialize(Map.of("C", true), true));
		assertEquals(Map.of("A", false, "B", false), SerializeUtils.deserialize("A,B", true));
		// Blank text gives an empty map.
		assertTrue(SerializeUtils.deserialize(" ", true).isEmpty());

		// preferences stored by older versions: a serialized map in base64
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new HashMap<>(Map.of("OLD", Boolean.FALSE)));
		}
		String stored = Base64.getEncoder().encodeToString(bytes.toByteArray());
		// deserialize recognises this older form and returns the same map.
		assertEquals(Map.of("OLD", false), SerializeUtils.deserialize(stored, true));
	}

	@Test
	void licensePathsAreCwdUserHomeAdditionalAndServer() {
		// The default paths are the working folder, then .SYVILIA in the user home.
		String cwd = new File("").getAbsolutePath();
		String userHome = System.getProperty("user.home") + File.separator + ".SYVILIA";
		assertEquals(List.of(cwd, userHome), PathUtils.getDefaultPaths());
		// The additional paths follow the defaults with the trailing separator removed, a path
		// already listed (cwd) is skipped, and the server path comes last.
		assertEquals(List.of(cwd, userHome, "/licenses", "host%6200"), PathUtils.getLicensePaths(PathUtils.getDefaultPaths(),
				List.of("/licenses" + File.separator, cwd), "host%6200"));
		// A server gives host%port; with both flags false there is no server path (null).
		assertEquals("host%6200", PathUtils.getServerPath(new ServerSettings("host", "6200")));
		assertNull(PathUtils.getServerPath(new ServerSettings("host", "6200", false, false)));
	}

	@Test
	void dateTexts() {
		// 5 hours shows hours only, 25 hours shows 1 day 1 hour, and 8 days 5 hours shows only 8
		// days.
		long hour = 60 * 60 * 1000L;
		assertEquals("5 hours", DateUtils.getDaysHoursText(5 * hour));
		assertEquals("1 day 1 hour", DateUtils.getDaysHoursText(25 * hour));
		assertEquals("8 days", DateUtils.getDaysHoursText(8 * 24 * hour + 5 * hour));
		// An empty expiry text gives null, and text that cannot be parsed throws.
		assertNull(DateUtils.convertActualExpireTime(""));
		assertThrows(RuntimeException.class, () -> DateUtils.convertActualExpireTime("tomorrow"));
	}

	@Test
	void unsignedOrEmptyJarsAreNotSigned() throws Exception {
		// One plain entry with no signature files: isSigned returns false as soon as an entry has
		// no signers.
		File unsigned = folder.resolve("unsigned.jar").toFile();
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(unsigned.toPath()))) {
			jar.putNextEntry(new JarEntry("a/A.class"));
			jar.write(new byte[] { 1, 2, 3 });
		}
		assertFalse(new JarSignatureVerifier(unsigned).isSigned());

		// A jar with no entries is not signed, since hasEntries stays false.
		File empty = folder.resolve("empty.jar").toFile();
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(empty.toPath()))) {
			// no entries
		}
		assertFalse(new JarSignatureVerifier(empty).isSigned());
		// A folder cannot be opened as a jar, so isSigned throws IOException.
		assertThrows(java.io.IOException.class, () -> new JarSignatureVerifier(folder.toFile()).isSigned());
	}
}
