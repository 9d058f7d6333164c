/*
 * Drives the internal LicenseService through the ILicenseService singleton without a running
 * platform, covering managers per feature, acquiring, releasing and borrowing without a license,
 * server settings, and LicenseSettings read from a properties file and from system properties. A
 * Guava @Subscribe collector is registered before each test and records the LicenseEvent objects
 * the service posts. After each test the collector is unregistered, the service is cleared and
 * both system properties are removed, so no test sees another's managers, events or settings.
 */
package com.syvilia.licmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.internal.LicenseSettings;
import com.syvilia.licmgmt.internal.events.LicenseErrorEvent;
import com.syvilia.licmgmt.internal.events.LicenseEvent;
import com.syvilia.licmgmt.internal.events.LicenseServerSettingsEvent;
import com.xformation.lmx.LmxStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceTest {

	/**
	 * Every test shares this singleton, which is why clear() runs after each one.
	 */
	private final LicenseService service = (LicenseService) ILicenseService.INSTANCE;
	private final List<LicenseEvent> events = new ArrayList<>();
	/**
	 * Anonymous subscriber: the event bus calls collect for each posted LicenseEvent or subtype
	 * once this object is registered.
	 */
	private final Object subscriber = new Object() {
		@Subscribe
		public void collect(LicenseEvent event) {
			events.add(event);
		}
	};

	@BeforeEach
	void register() {
		service.registerForEvents(subscriber);
	}

	@AfterEach
	void clear() {
		service.unregisterForEvents(subscriber);
		service.clear();
		// Both properties are read when a LicenseSettings is constructed, so leaving them set
		// would change the defaults that later tests expect.
		System.clearProperty("ylm.server.path");
		System.clearProperty("ylm.config.path");
	}

	@Test
	void getLicenseManagerReturnsOneManagerPerFeature() throws Exception {
		// Asking again with the same feature and version returns the same manager, which then
		// holds the path list of the later call.
		ILicenseManager manager = service.getLicenseManager("FEATURE_A", "1.0", "/licenses/a");
		assertSame(manager, service.getLicenseManager("FEATURE_A", "1.0", List.of("/licenses/a", "/licenses/b")));
		assertEquals(List.of("/licenses/a", "/licenses/b"), ((LicenseManager) manager).getAdditionalLicensePaths());
		assertEquals(1, service.getAllLicenseManagers().size());

		// Refused: another version of an existing feature, a feature id with a space or '!', a
		// one-part version, and a null feature.
		assertThrows(LicenseException.class, () -> service.getLicenseManager("FEATURE_A", "2.0"));
		assertThrows(IllegalArgumentException.class, () -> service.getLicenseManager("bad feature!", "1.0"));
		assertThrows(IllegalArgumentException.class, () -> service.getLicenseManager("FEATURE_B", "1"));
		assertThrows(IllegalArgumentException.class, () -> service.getLicenseManager(null, "1.0"));
	}

	@Test
	void refusedAcquireReportsMissingLicense() throws Exception {
		LicenseManager manager = (LicenseManager) service.getLicenseManager("FEATURE_C", "1.0");
		List<ILicenseChangedListener.LicenseNotificationEvent> notified = new ArrayList<>();
		manager.addListener((event, licenseManager) -> notified.add(event));

		// Without a license, acquire returns LMX_FEATURE_NOT_FOUND, and the manager records that
		// status, its text and MISSING while still remembering that an acquire was requested.
		assertEquals(LmxStatus.LMX_FEATURE_NOT_FOUND, manager.acquire());
		assertEquals(LmxStatus.LMX_FEATURE_NOT_FOUND, manager.getLmxStatus());
		assertEquals("Feature not found", manager.getStatusMessage());
		assertEquals(LicenseStatus.MISSING, manager.getLicenseStatus());
		assertFalse(manager.isCheckedOut());
		assertTrue(manager.isAcquireRequested());
		// The failure is posted as a LicenseErrorEvent with a fixed text and toString form, but
		// change listeners are not called.
		assertTrue(events.stream().anyMatch(e -> e instanceof LicenseErrorEvent && "FEATURE_C".equals(e.getFeatureId())
				&& "Checkout failed: Feature not found".equals(e.getText())));
		assertTrue(events.stream().anyMatch(
				e -> "LicenseErrorEvent[ text=Checkout failed: Feature not found, featureId=FEATURE_C]".equals(e.toString())));
		assertTrue(notified.isEmpty());
	}

	@Test
	void releaseBorrowAndReturnWithoutLicense() throws Exception {
		ILicenseManager manager = service.getLicenseManager("FEATURE_D", "1.0");
		// Releasing a manager that holds nothing succeeds; borrow needs a positive number of days
		// and then fails like acquire, while unborrowAndRelease still succeeds.
		assertEquals(LmxStatus.LMX_SUCCESS, manager.release());
		assertThrows(IllegalArgumentException.class, () -> manager.borrow(0));
		assertEquals(LmxStatus.LMX_FEATURE_NOT_FOUND, manager.borrow(8));
		assertFalse(manager.isBorrowed());
		assertEquals(LmxStatus.LMX_FEATURE_NOT_FOUND, manager.unborrow());
		assertEquals(LmxStatus.LMX_SUCCESS, manager.unborrowAndRelease());
	}

	@Test
	void configuredServerIsAskedAndAnnounced() throws Exception {
		// Setting a server posts a LicenseServerSettingsEvent, and its URL form is host%port.
		service.setServerSettings(new ServerSettings("licenses.invalid", "6200"));
		assertEquals("licenses.invalid%6200", service.getServerSettings().getServerUrl());
		assertTrue(events.stream().anyMatch(e -> e instanceof LicenseServerSettingsEvent));

		LicenseManager manager = (LicenseManager) service.getLicenseManager("FEATURE_E", "1.0");
		assertEquals(LmxStatus.LMX_NO_NETWORK_HOST, manager.acquire());
		assertTrue(manager.getFullErrorMessage().contains("[NETWORK] 6200@licenses.invalid - (Err: 3) Unable to connect"));

		// An empty host and port turn into the NOT_AVAILABLE constant itself, which also leaves
		// the shared service without a server for later tests.
		service.setServerSettings(new ServerSettings("", ""));
		assertSame(ServerSettings.NOT_AVAILABLE, service.getServerSettings());
	}

	@Test
	void externalServerSettingsAreUnmodifiable() {
		// A server taken from the system property comes with both extra flags true, and setting
		// another server is then refused.
		System.setProperty("ylm.server.path", "6200@licenses.invalid");
		LicenseSettings settings = new LicenseSettings();
		assertEquals(new ServerSettings("licenses.invalid", "6200", true, true), settings.getServerSettings());
		assertThrows(IllegalArgumentException.class, () -> settings.setServerSettings(new ServerSettings("other", "1")));
	}

	@Test
	void settingsAreReadFromPropertiesFileAndSystemProperties(@TempDir Path folder) throws Exception {
		// With no file and no properties: trial on, auto borrowing off, 10 days of notice.
		LicenseSettings defaults = new LicenseSettings();
		assertTrue(defaults.isTrialEnabled());
		assertFalse(defaults.isAutoBorrowingEnabled());
		assertEquals(10, defaults.getDaysToNotifySoonExpiringLicenses());

		// Each key in the file turns a default around; the file writes the server as host%port.
		Files.writeString(folder.resolve("ylm.properties"),
				"ylm.disable.trial=1\nylm.enable.auto.borrowing=1\nylm.notify.expire.days=3\nylm.server.path=srv%6200\n");
		System.setProperty("ylm.config.path", folder.toString());
		// The system property wins over the file's server, so the host is other, not srv.
		System.setProperty("ylm.server.path", "6300@other");
		LicenseSettings settings = new LicenseSettings();
		assertFalse(settings.isTrialEnabled());
		assertTrue(settings.isAutoBorrowingEnabled());
		assertEquals(3, settings.getDaysToNotifySoonExpiringLicenses());
		assertEquals("other", settings.getServerSettings().getHost());
	}
}
