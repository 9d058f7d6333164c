/*
 * Exercises the older public LicenseManager API against an Equinox framework that is started once
 * for the class with the Eclipse preferences, but without the running platform or the licmgmt
 * activator. The class-wide temporary folder serves both as the framework's areas and as the only
 * license path. Each test uses its own feature id, so a manager created in one test and still
 * listed by LicenseManagerRegistry cannot affect another. The tests pin the refusal messages, the
 * argument checks, how a bundle version becomes a license version, the disabled-feature flow
 * through LicensePreferences, and the use of BasicLicenseManager's server.
 */
package com.syvilia.licmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilia.licmgmt.core.BasicFeatureInfo;
import com.syvilia.licmgmt.core.BasicLicenseManager;
import com.syvilia.licmgmt.core.LicenseManagerRegistry;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** The older public API, used with the Eclipse preferences but outside a running platform. */
class LegacyLicenseManagerTest {

	@TempDir
	static Path folder;
	static BundleContext context;

	@BeforeAll
	static void startPreferences() throws Exception {
		// false starts only the runtime and preferences activators, so the older API runs outside
		// a running platform.
		context = TestPlatform.start(folder, false);
	}

	/**
	 * The folder holds no license file, so every checkout through these paths is refused as
	 * missing.
	 */
	private String[] paths() {
		return new String[] { folder.toString() };
	}

	@Test
	void checkLicenseIsRefusedWithTheMappedMessage() throws Exception {
		LicenseManager manager = LicenseManager.createLicenseManager(paths(), "LEGACY_A", "1.0");
		// No license exists here, so the message carries the older API's prefix followed by the
		// reason for this feature.
		LicenseException refused = assertThrows(LicenseException.class, manager::checkLicense);
		assertTrue(refused.getMessage().startsWith("Failed to check out license. "), refused.getMessage());
		assertTrue(refused.getMessage().contains("License for feature 'LEGACY_A' missing."), refused.getMessage());

		// Negative expiry days and zero borrow days are argument errors, while 3 and 2 pass that
		// check and then fail with LicenseException because no license exists.
		assertThrows(IllegalArgumentException.class, () -> manager.featureWillExpireWithDays(-1));
		assertThrows(LicenseException.class, () -> manager.featureWillExpireWithDays(3));
		assertThrows(IllegalArgumentException.class, () -> manager.borrowLicense(0));
		assertThrows(LicenseException.class, () -> manager.borrowLicense(2));
	}

	@Test
	void versionIsTakenFromTheBundle() throws Exception {
		Bundle bundle = context.getBundle();
		// The test's bundle is the system bundle, to which TestPlatform maps every class; its
		// version must start with 3.20.0 for the conversion checked below.
		assertTrue(bundle.getVersion().toString().startsWith("3.20.0"));
		LicenseManager.createLicenseManager(paths(), "LEGACY_B", bundle);
		// 3.20.0 becomes 3.020000: the major stays as it is, and the minor and micro are each
		// written with three digits (020 and 000).
		assertTrue(LicenseManagerRegistry.getAllLicenseManager().stream()
				.anyMatch(manager -> "3.020000".equals(manager.getFeatureSpecVersion())));
		// The cast picks the Bundle overload over the String one, and a null bundle is refused.
		assertThrows(IllegalArgumentException.class,
				() -> LicenseManager.createLicenseManager(paths(), "LEGACY_B", (Bundle) null));
	}

	@Test
	void disabledFeatureHasDetailsButNoLicense() throws Exception {
		// Disabling happens before the manager exists, so the manager starts in the DISABLED
		// state.
		LicensePreferences.setLicenseEnabled("LEGACY_C", false);
		LicenseManager manager = LicenseManager.createLicenseManager(paths(), "LEGACY_C", "1.0");
		assertEquals(BasicFeatureInfo.LicenseStatus.DISABLED, manager.getLicenseDetails().getLicenseStatusEnum());
		LicenseException refused = assertThrows(LicenseException.class, manager::checkLicense);
		assertEquals("License is disabled", refused.getMessage());

		// Re-enabling does not revive an existing manager of the older API: its details are
		// refused with a restart message.
		LicensePreferences.setLicenseEnabled("LEGACY_C", true);
		refused = assertThrows(LicenseException.class, manager::getLicenseDetails);
		assertEquals("License was disabled and is now enabled; please restart.", refused.getMessage());
	}

	@Test
	void serverOfTheBasicManagerIsAsked() throws Exception {
		LicenseManager.getUserHomePath(); // loads the older API, which takes the (empty) server from the preferences
		assertEquals(BasicLicenseManager.ServerSettings.NOT_AVAILABLE, BasicLicenseManager.getServerSettings());
		// licenses.invalid cannot resolve, so checkout fails with a network error that names the
		// server as port@host.
		BasicLicenseManager.setServerSettings(new BasicLicenseManager.ServerSettings("licenses.invalid", "6200"));
		LicenseManager manager = LicenseManager.createLicenseManager(paths(), "LEGACY_D", "1.0");
		LicenseException refused = assertThrows(LicenseException.class, manager::checkLicense);
		assertTrue(refused.getMessage().contains("[NETWORK] 6200@licenses.invalid - Failed to connect to license server."),
				refused.getMessage());
		// BasicLicenseManager's server is static, so it is reset here, or it would reach later
		// tests.
		BasicLicenseManager.setServerSettings(BasicLicenseManager.ServerSettings.NOT_AVAILABLE);
	}
}
