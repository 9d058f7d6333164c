package com.syvilia.licmgmt;

import com.syvilia.licmgmt.internal.LicenseManagementActivator;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Starts an Equinox framework in the test JVM with the Eclipse preferences and, if asked, the running platform and
 * the licmgmt activator. Classes on the test class path belong to its system bundle (this helper is registered as
 * their {@link FrameworkUtilHelper}).
 */
public final class TestPlatform implements FrameworkUtilHelper {

	/**
	 * Static so every helper instance answers with the system bundle of the last started
	 * framework.
	 */
	private static Bundle systemBundle;

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		// Empty until start has run.
		return Optional.ofNullable(systemBundle);
	}

	public static BundleContext start(Path folder, boolean platformRunning) throws Exception {
		Map<String, String> properties = new HashMap<>();
		// Both areas lie under the given folder, so a test can place files such as
		// configuration/ylm.properties before starting.
		properties.put("osgi.instance.area", folder.resolve("workspace").toUri().toString());
		properties.put("osgi.configuration.area", folder.resolve("configuration").toUri().toString());
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		systemBundle = context.getBundle();
		// The test class path is not installed as bundles, so the needed activators are started by
		// hand with the framework's context.
		new org.eclipse.core.internal.runtime.Activator().start(context);
		new org.eclipse.core.internal.preferences.Activator().start(context);
		if (platformRunning) {
			new PlatformActivator().start(context);
			new LicenseManagementActivator().start(context);
		}
		return context;
	}
}
