/*
 * Checks that subscribers contributed through the com.syvilia.licmgmt.eventSubscriber extension
 * point receive service events only while LicenseExtensionPlugin runs. The test builds its own
 * extension registry and makes it the default. It then adds licmgmt's plugin.xml and a product
 * contribution naming ProductSubscriber, and starts and stops the plugin around two server
 * changes.
 */
package com.syvilia.licmgmt.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.ServerSettings;
import com.syvilia.licmgmt.TestPlatform;
import com.syvilia.licmgmt.internal.events.LicenseEvent;
import com.syvilia.licmgmt.internal.events.LicenseServerSettingsEvent;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

class LicenseExtensionPluginTest {

	/**
	 * Static because the registry, not the test, creates ProductSubscriber, so what it receives
	 * can be reached only through this shared list.
	 */
	static final List<LicenseEvent> received = new ArrayList<>();

	/** A subscriber that a product contributes to com.syvilia.licmgmt.eventSubscriber. */
	public static class ProductSubscriber {
		@Subscribe
		public void receive(LicenseEvent event) {
			received.add(event);
		}
	}

	@Test
	void contributedSubscribersReceiveEventsWhileTheBundleRuns(@TempDir Path folder) throws Exception {
		BundleContext context = TestPlatform.start(folder, false);
		Object token = new Object();
		// The same object serves as master and user token, so the contributions below can be added
		// with it.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// The relative path reaches licmgmt's plugin.xml from this module's folder; it is added so
		// the registry knows the extension point used below.
		try (FileInputStream licmgmt = new FileInputStream("../001_licmgmt/plugin.xml")) {
			registry.addContribution(licmgmt, ContributorFactorySimple.createContributor("com.syvilia.licmgmt"), false,
					"plugin.xml", null, token);
		}
		String product = "<plugin><extension point=\"com.syvilia.licmgmt.eventSubscriber\"><eventSubscriber eventSubscriber=\""
				+ ProductSubscriber.class.getName() + "\"/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(product.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("product"), false, "plugin.xml", null, token);

		// Starting the plugin registers the contributed subscriber, so the server change yields
		// exactly one event.
		LicenseExtensionPlugin plugin = new LicenseExtensionPlugin();
		plugin.start(context);
		ILicenseService.INSTANCE.setServerSettings(new ServerSettings("licenses.invalid", "6200"));
		assertEquals(1, received.size());
		assertTrue(received.get(0) instanceof LicenseServerSettingsEvent);

		// After stop, another server change reaches no contributed subscriber, so the count stays
		// 1.
		plugin.stop(context);
		ILicenseService.INSTANCE.setServerSettings(ServerSettings.NOT_AVAILABLE);
		assertEquals(1, received.size());
	}
}
