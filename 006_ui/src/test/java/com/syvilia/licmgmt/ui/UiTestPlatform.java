/*
 * Builds the runtime the UI tests need. It starts the base test platform, then installs a minimal
 * bundle that carries the UI plug-in's symbolic name and icons. Next it creates an extension
 * registry holding the UI plugin.xml plus a product contribution of two example features, and
 * finally starts the UI activator. waitUntil drives the SWT event loop so tests can wait for
 * pop-ups that open asynchronously. start must run before anything reads the registry or the
 * activator.
 */
package com.syvilia.licmgmt.ui;

import com.syvilia.licmgmt.TestPlatform;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The running platform of {@link TestPlatform} with the UI plug-in started, its icons in a bundle of its name and the
 * example features below contributed.
 */
public final class UiTestPlatform {

	/**
	 * The tests look up license managers, preferences and report lines by this id.
	 */
	public static final String FEATURE_ID = "EXAMPLE_EDITOR";
	public static final String OLDER_FEATURE_ID = "EXAMPLE_EXPORT";

	/** A feature contributed to com.syvilia.licmgmt.ui.syviliaLicense. */
	public static class ExampleFeature extends AbstractLicenseFeature {
		@Override
		public String getLicenseFeatureId() {
			return FEATURE_ID;
		}

		@Override
		public String getProductName() {
			return "Example";
		}

		@Override
		public String getFeatureName() {
			return "Editor";
		}

		@Override
		public String getMinimalRequiredLicenseVersion() {
			return "1.0";
		}
	}

	/** A feature of the older type, contributed to the same extension point. */
	public static class OlderExampleFeature extends SyviliaLicenseFeature {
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
			return OLDER_FEATURE_ID;
		}

		@Override
		public String getLicenseFeatureVersion() {
			return "1.0";
		}
	}

	public static Display start(Path folder) throws Exception {
		BundleContext context = TestPlatform.start(folder, true);
		// the UI bundle's resources (icons), in a bundle of the same name without its requirements
		Path bundle = folder.resolve("bundle");
		Files.createDirectories(bundle.resolve("META-INF"));
		// The manifest declares no requirements, so the bundle resolves by itself; its symbolic
		// name equals PLUGIN_ID, so lookups by the UI plug-in's id reach this bundle.
		Files.writeString(bundle.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + LicenseManagementUiActivator.PLUGIN_ID + "\nBundle-Version: 1.0.0\n");
		// Icons are read relative to the working directory, so this expects to run from the UI
		// project folder.
		try (Stream<Path> icons = Files.list(Paths.get("icons"))) {
			Files.createDirectories(bundle.resolve("icons"));
			for (Path icon : icons.collect(Collectors.toList())) {
				Files.copy(icon, bundle.resolve("icons").resolve(icon.getFileName()));
			}
		}
		// A reference: URL installs the folder in place rather than from a copy.
		context.installBundle("reference:" + bundle.toUri());
		// Resolving with null resolves all unresolved bundles, so the new bundle is wired before
		// the activator starts.
		context.getBundle().adapt(FrameworkWiring.class).resolveBundles(null);

		// One token serves as both master and user token; each addContribution below must pass it.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		// From here on, RegistryFactory.getRegistry returns this registry to the code under test.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		try (FileInputStream ui = new FileInputStream("plugin.xml")) {
			registry.addContribution(ui, ContributorFactorySimple.createContributor(LicenseManagementUiActivator.PLUGIN_ID),
					false, "plugin.xml", null, token);
		}
		// Two feature elements on the UI plug-in's extension point, one for each base class.
		String product = "<plugin><extension point=\"com.syvilia.licmgmt.ui.syviliaLicense\">"
				+ "<feature syviliaLicense=\"" + ExampleFeature.class.getName() + "\"/>"
				+ "<feature syviliaLicense=\"" + OlderExampleFeature.class.getName() + "\"/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(product.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("com.example.product"), false, "plugin.xml", null, token);

		// getDefault creates the display on this thread if none exists, so the tests must run
		// their event loop on this same thread.
		Display display = Display.getDefault();
		new LicenseManagementUiActivator().start(context);
		return display;
	}

	/** Runs the event loop until the condition holds, for at most five seconds. */
	public static boolean waitUntil(Display display, BooleanSupplier condition) {
		// The condition is checked again after the loop, so the result reflects the last state
		// even when the five seconds ran out.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// When no event is pending, an empty 50 ms timer wakes sleep, so the condition and
				// the deadline are checked at least that often even while no events arrive.
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}
}
