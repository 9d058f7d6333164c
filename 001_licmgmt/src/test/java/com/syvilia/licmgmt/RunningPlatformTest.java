/*
 * Checks, inside a started Eclipse platform with the licmgmt activator, how LicensePreferences
 * changes reach the service and its managers, that the settings file in the configuration area is
 * read, that a stored server is taken over when the activator starts, and that the older API
 * refuses to create a manager here. The framework and folder are shared by all tests of the class.
 * The test instance is itself a Guava subscriber, registered only in the test that needs its
 * events.
 */
package com.syvilia.licmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.syvilia.licmgmt.internal.LicenseManagementActivator;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.internal.LicenseSettings;
import com.syvilia.licmgmt.internal.events.LicenseEnabledSettingEvent;
import com.syvilia.licmgmt.internal.events.LicenseEvent;
import com.syvilia.licmgmt.internal.events.LicenseNotificationSettingEvent;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.xformation.lmx.LmxStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/** The preferences of the running Eclipse platform and what the service makes of them; the bundle check. */
class RunningPlatformTest {

	@TempDir
	static Path folder;
	static BundleContext context;

	private final LicenseService service = (LicenseService) ILicenseService.INSTANCE;
	private final LicenseSettings settings = (LicenseSettings) service.getSettings();
	private final List<LicenseEvent> events = new ArrayList<>();

	@BeforeAll
	static void startPlatform() throws Exception {
		// Written before start so that ylm.properties lies in the configuration area when the
		// activator runs; 4 differs from the default of 10, which shows the file was read.
		Files.writeString(Files.createDirectories(folder.resolve("configuration")).resolve("ylm.properties"),
				"ylm.notify.expire.days=4\n");
		// true also starts the running platform and the licmgmt activator.
		context = TestPlatform.start(folder, true);
	}

	/**
	 * Public and annotated so the event bus can call it once this instance is registered.
	 */
	@Subscribe
	public void collect(LicenseEvent event) {
		events.add(event);
	}

	@Test
	void disablingAndEnablingReachTheManager() throws Exception {
		service.registerForEvents(this);
		// Disabling posts a LicenseEnabledSettingEvent with enabled false for the feature.
		LicensePreferences.setLicenseEnabled("FEATURE_P", false);
		assertFalse(LicensePreferences.isLicenseEnabled("FEATURE_P"));
		assertTrue(events.stream().anyMatch(e -> e instanceof LicenseEnabledSettingEvent
				&& !((LicenseEnabledSettingEvent) e).isEnabled() && "FEATURE_P".equals(e.getFeatureId())));

		com.syvilia.licmgmt.internal.LicenseManager manager = (com.syvilia.licmgmt.internal.LicenseManager) service.getLicenseManager("FEATURE_P", "1.0");
		assertFalse(manager.isEnabled());
		// A disabled manager refuses acquire with LMX_VENDOR_DENY and reports DEACTIVATED.
		assertEquals(LmxStatus.LMX_VENDOR_DENY, manager.acquire());
		assertEquals(LicenseStatus.DEACTIVATED, manager.getLicenseStatus());

		// Enabling again reaches the existing manager at once, with no restart, unlike the older
		// API.
		LicensePreferences.setLicenseEnabled("FEATURE_P", true);
		assertTrue(manager.isEnabled());
		// the acquire requested while disabled is attempted again
		assertEquals(LmxStatus.LMX_FEATURE_NOT_FOUND, manager.getLmxStatus());
		assertEquals(LicenseStatus.MISSING, manager.getLicenseStatus());

		events.clear();
		// Notification is true for a feature that was never set, such as FEATURE_Q; setting the
		// same value twice posts only one event.
		LicensePreferences.setLicenseNotification("FEATURE_P", false);
		assertFalse(LicensePreferences.isLicenseNotification("FEATURE_P"));
		assertTrue(LicensePreferences.isLicenseNotification("FEATURE_Q"));
		assertTrue(events.get(0) instanceof LicenseNotificationSettingEvent);
		assertEquals("FEATURE_P", events.get(0).getFeatureId());
		LicensePreferences.setLicenseNotification("FEATURE_P", false);
		assertEquals(1, events.size());
	}

	@Test
	void settingsFileInTheConfigurationAreaIsRead() {
		assertEquals(4, settings.getDaysToNotifySoonExpiringLicenses());
	}

	@Test
	void storedServerIsUsedAfterRestart() throws Exception {
		// No server is stored when the class starts.
		assertEquals(ServerSettings.NOT_AVAILABLE, service.getServerSettings());
		ServerSettings server = ServerSettings.createFrom("licenses.invalid%6200", true, false);
		// Storing a server only in the preferences marks that a restart is required.
		LicensePreferences.setLicenseServer(server);
		assertEquals(server, LicensePreferences.getLicenseServer());
		assertTrue(settings.isRestartRequiredForChangedSettings());

		// what the licmgmt bundle does when it starts
		new LicenseManagementActivator().start(context);
		// After the activator starts again, the stored server is in use and no restart is pending.
		assertEquals(server, service.getServerSettings());
		assertFalse(settings.isRestartRequiredForChangedSettings());

		// '%' alone gives an empty host and port, equal to the default server.
		LicensePreferences.setLicenseServer(ServerSettings.createFrom("%", false, false));
		assertEquals(new ServerSettings("", "", false, false), LicensePreferences.getLicenseServer());
		assertEquals(new ServerSettings("", "", false, false), LicensePreferences.getLicenseServerDefault());
	}

	@Test
	void olderApiRefusesAnUnsignedBundle() {
		// Under the running platform, the older API refuses to create a manager, with a message
		// saying 'not found in Platform'.
		LicenseException refused = assertThrows(LicenseException.class,
				() -> LicenseManager.createLicenseManager(new String[] { folder.toString() }, "LEGACY_S", "1.0"));
		assertTrue(refused.getMessage().contains("not found in Platform"), refused.getMessage());
	}
}
