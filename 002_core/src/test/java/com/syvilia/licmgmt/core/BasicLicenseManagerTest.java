/*
 * Tests the core BasicLicenseManager without any framework: one manager per feature, the argument
 * checks on feature, version and paths, refused checkouts and their messages, and the static
 * server settings that are added to the license paths. The server is static state, so the second
 * test puts NOT_AVAILABLE back at its end.
 */
package com.syvilia.licmgmt.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilia.licmgmt.core.lm.AbstractLicenseManager;

import java.io.File;

import org.junit.jupiter.api.Test;

class BasicLicenseManagerTest {

	private static final String[] PATHS = { "/licenses" };

	@Test
	void oneManagerPerFeatureAndEveryCheckoutRefused() throws Exception {
		// The same feature and version return the same object; another version of the feature is a
		// BasicLicenseException, while a space in the feature, a three-part version or an empty
		// path are argument errors.
		AbstractLicenseManager manager = BasicLicenseManager.createNewLicenseManager(PATHS, "CORE_A", "1.0");
		assertSame(manager, BasicLicenseManager.createNewLicenseManager(PATHS, "CORE_A", "1.0"));
		assertThrows(BasicLicenseException.class, () -> BasicLicenseManager.createNewLicenseManager(PATHS, "CORE_A", "2.0"));
		assertThrows(IllegalArgumentException.class, () -> BasicLicenseManager.createNewLicenseManager(PATHS, "CORE A", "1.0"));
		assertThrows(IllegalArgumentException.class, () -> BasicLicenseManager.createNewLicenseManager(PATHS, "CORE_B", "1.0.0"));
		assertThrows(IllegalArgumentException.class, () -> BasicLicenseManager.createNewLicenseManager(new String[] { "" }, "CORE_B", "1.0"));

		// /licenses holds no license, so the message marks the path as [LOCAL] and names the
		// missing feature; queries that need a checked-out license throw as well.
		BasicLicenseException refused = assertThrows(BasicLicenseException.class, manager::checkLicense);
		assertEquals("Failed to check out license. [LOCAL] /licenses - License for feature 'CORE_A' missing.", refused.getMessage());
		assertThrows(BasicLicenseException.class, manager::isPersonalLicense);
		assertThrows(BasicLicenseException.class, manager::getLicenseDetails);
		assertFalse(manager.isCheckedOut());
		assertTrue(manager.toString().contains("/licenses"));

		// a licence folder whose name holds a percent sign
		AbstractLicenseManager percent = BasicLicenseManager.createNewLicenseManager(new String[] { "/licenses/100%" }, "CORE_D", "1.0");
		refused = assertThrows(BasicLicenseException.class, percent::checkLicense);
		assertEquals("Failed to check out license. [LOCAL] /licenses/100% - License for feature 'CORE_D' missing.", refused.getMessage());
	}

	@Test
	void serverSettingsAreAddedToThePaths() throws Exception {
		// The working folder comes first in the paths.
		assertEquals(new File("").getAbsolutePath(), AbstractLicenseManager.getLicensePaths()[0]);
		assertEquals(BasicLicenseManager.ServerSettings.NOT_AVAILABLE, BasicLicenseManager.getServerSettings());
		// createFrom with false reads port@host and with true reads host%port, and toString writes
		// host%port; text without a separator gives NOT_AVAILABLE and null is refused.
		BasicLicenseManager.ServerSettings server = BasicLicenseManager.ServerSettings.createFrom("6200@licenses.invalid", false);
		assertEquals("licenses.invalid%6200", server.toString());
		assertEquals("6200", BasicLicenseManager.ServerSettings.createFrom("licenses.invalid%6200", true).getPort());
		assertSame(BasicLicenseManager.ServerSettings.NOT_AVAILABLE, BasicLicenseManager.ServerSettings.createFrom("host", true));
		assertThrows(IllegalArgumentException.class, () -> BasicLicenseManager.ServerSettings.createFrom(null, true));

		BasicLicenseManager.setServerSettings(server);
		AbstractLicenseManager manager = BasicLicenseManager.createNewLicenseManager(PATHS, "CORE_C", "1.0");
		// The server cannot be reached, so borrowing fails and the message ends with the server as
		// port@host; zero days is an argument error.
		BasicLicenseException refused = assertThrows(BasicLicenseException.class, () -> manager.borrowLicense(4));
		assertTrue(refused.getMessage().endsWith("[NETWORK] 6200@licenses.invalid - Failed to connect to license server."),
				refused.getMessage());
		assertThrows(IllegalArgumentException.class, () -> manager.borrowLicense(0));

		// An empty host makes the setter store NOT_AVAILABLE, which also resets the static server
		// for other tests.
		BasicLicenseManager.setServerSettings(new BasicLicenseManager.ServerSettings("", "6200"));
		assertSame(BasicLicenseManager.ServerSettings.NOT_AVAILABLE, BasicLicenseManager.getServerSettings());
	}
}
