package com.syvilia.licmgmt.ui.internal;

import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.SyviliaLicenseFeature;
import com.syvilia.licmgmt.ui.internal.utils.LicenseNotifications;
import com.syvilia.licmgmt.ui.notification.NotificationService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * Activator for this UI plugin.
 */
public class LicenseManagementUiActivator extends AbstractUIPlugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.syvilia.licmgmt.ui";
	private static final String EXTENSION_POINT_ID = "com.syvilia.licmgmt.ui.syviliaLicense";
	private static final String EXTENSION_ID = "syviliaLicense";
	/**
	 * Set in start() and cleared in stop(), so getDefault() returns null outside that window.
	 */
	private static LicenseManagementUiActivator plugin;
	/**
	 * Both extension lists stay null until the first getter call, which loads both at once.
	 */
	private List<AbstractLicenseFeature> licenseExtensions;
	private List<SyviliaLicenseFeature> syviliaLicenseExtensions;
	private ImageRegistry imageRegistry;
	private IPreferenceStore preferenceStore;
	private final LicenseNotifications notificationListener = new LicenseNotifications();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		registerEventListener();
	}

	private void registerEventListener() {
		((LicenseService) ILicenseService.INSTANCE).registerForEvents(notificationListener);
	}

	/**
	 * Both lists are reset before the registry check, so with no registry the getters return empty
	 * lists, not null.
	 */
	private void loadSyviliaLicenseExtensions() {
		licenseExtensions = new LinkedList<AbstractLicenseFeature>();
		syviliaLicenseExtensions = new LinkedList<SyviliaLicenseFeature>();
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		if (extensionRegistry == null) {
			return;
		}
		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(EXTENSION_POINT_ID);
		for (IConfigurationElement element : configurationElements) {
			try {
				// Instantiates the class named by the "syviliaLicense" attribute. Objects of
				// neither type below are dropped without a log entry.
				final Object extension = element.createExecutableExtension(EXTENSION_ID);
				// An object matching both types goes only into the first list.
				if (extension instanceof AbstractLicenseFeature) {
					licenseExtensions.add((AbstractLicenseFeature) extension);
				} else if (extension instanceof SyviliaLicenseFeature) {
					syviliaLicenseExtensions.add((SyviliaLicenseFeature) extension);
				}
			} catch (Throwable e) {
				// Throwable is caught so one broken contributor does not stop the others from
				// loading; the contributor is named in the log.
				plugin.getLog().log(
						new Status(IStatus.ERROR, PLUGIN_ID, 0, "Failed to load Acme license extension from "
								+ element.getContributor(), e));
			}
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first so getDefault() returns null while the rest of shutdown runs.
		plugin = null;
		((LicenseService) ILicenseService.INSTANCE).unregisterForEvents(notificationListener);
		super.stop(context);
		NotificationService.stopIndication();
	}

	public static LicenseManagementUiActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns the registered product extension plug-ins.
	 * 
	 * @return the list of registered extension plug-ins
	 */
	public List<AbstractLicenseFeature> getLicenseFeatures() {
		// Either getter reloads both lists when its own list is still null.
		if (licenseExtensions == null)
			loadSyviliaLicenseExtensions();
		// Read-only view; callers cannot add or remove features.
		return Collections.unmodifiableList(licenseExtensions);
	}

	/**
	 * Returns the registered product extensions of the older type {@link SyviliaLicenseFeature}.
	 * 
	 * @return the list of registered extensions of the older type
	 */
	public List<SyviliaLicenseFeature> getSyviliaLicenseFeatures() {
		if (syviliaLicenseExtensions == null)
			loadSyviliaLicenseExtensions();
		return Collections.unmodifiableList(syviliaLicenseExtensions);
	}

	/**
	 * Images are cached per path and owned by the registry, so each path is created once and
	 * callers must not dispose the result.
	 */
	public Image getImage(String imagePath) {
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry(Display.getDefault());
		}
		if (imageRegistry.get(imagePath) == null) {
			Image img = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, imagePath).createImage();
			imageRegistry.put(imagePath, img);
		}
		return imageRegistry.get(imagePath);
	}

	/**
	 * Returns a preference store for the license management.
	 * 
	 * @return The preference store.
	 */
	public IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			// The node is "com.syvilia.licmgmt.eclipse", not PLUGIN_ID, so preferences live under
			// that qualifier.
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.syvilia.licmgmt.eclipse");
		}
		return preferenceStore;
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 *            the log message.
	 * @param errorCode
	 *            the error code. See {@link Status}.
	 * @param throwable
	 *            the throwable.
	 * @param throwRuntimeException
	 *            Shall a runtime exception be thrown?
	 * @param printStackTrace
	 *            shall a stack trace be printed?
	 */
	public static void log(String message, int errorCode, Throwable throwable, boolean throwRuntimeException,
			boolean printStackTrace) {
		// Without a running platform the activator may be null, so the message goes to stdout
		// instead.
		if (!Platform.isRunning()) {
			System.out.println("LicenseManagementUiActivator.log: " + message);
		} else {
			plugin.getLog().log(new Status(errorCode, PLUGIN_ID, message, throwable));
		}
		// When both flags are set, the printed exception is the same instance that is thrown.
		RuntimeException runtimeException = null;
		if (printStackTrace) {
			runtimeException = initRuntimeException(message, throwable);
			runtimeException.printStackTrace();
		}
		if (throwRuntimeException) {
			if (runtimeException == null) {
				runtimeException = initRuntimeException(message, throwable);
			}
			throw runtimeException;
		}
	}

	/**
	 * Logs an error message. The exception will be printed out to System.out if the OSGI runtime is not available.
	 * 
	 * @param msg
	 *            the message.
	 */
	public static void logErrorMessage(String msg) {
		log(msg, IStatus.ERROR, null, false, false);
	}

	/**
	 * Logs a warning message. The exception will be printed out to System.out if the OSGI runtime is not available.
	 * 
	 * @param msg
	 *            the message.
	 */
	public static void logWarningMessage(String msg) {
		log(msg, IStatus.WARNING, null, false, false);
	}

	private static RuntimeException initRuntimeException(String message, Throwable throwable) {
		return new RuntimeException(message, throwable);
	}
}
