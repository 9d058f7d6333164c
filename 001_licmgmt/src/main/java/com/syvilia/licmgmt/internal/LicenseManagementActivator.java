/*
 * Keeps a static reference to the running plug-in between start and stop, prepares the license
 * configuration path property and server settings at start, and sends log messages to the platform
 * log or to standard output. A log call can also print or throw a RuntimeException.
 */
package com.syvilia.licmgmt.internal;

import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class LicenseManagementActivator extends Plugin {
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.syvilia.licmgmt";
	
	// The shared instance
	private static LicenseManagementActivator plugin;
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static LicenseManagementActivator getDefault() {
		// Null before start and after stop, yet log relies on it whenever the platform runs.
		return plugin;
	}

	public LicenseManagementActivator() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		com.syvilia.licmgmt.LicenseManager.initConfigPathProperty();
		// Preference-based server settings replace the current ones only when isExternal() is
		// false, so settings reporting external are kept.
		if (!ILicenseService.INSTANCE.getServerSettings().isExternal()) {
			ILicenseService.INSTANCE.setServerSettings(LicensePreferences.getLicenseServer());
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static void log(String message, int errorState, Throwable e, boolean throwRTE, boolean printStacktrace) {
		if (!Platform.isRunning()) {
			System.out.println("LicenseManagementActivator.log: " + message);
		}
		else {
			getDefault().getLog().log(new Status(errorState, PLUGIN_ID, message, e));
		}
		RuntimeException runtimeException = null;
		// When both flags are set, the exception whose trace is printed is the same one thrown
		// below, so the output matches what callers catch.
		if (printStacktrace) {
			runtimeException = initRuntimeException(message, e);
			runtimeException.printStackTrace();
		}
		if (throwRTE) {
			throw (runtimeException != null ? runtimeException : initRuntimeException(message, e));
		}
	}

	/**
	 * Neither logs nor throws, only records the message.
	 */
	public static void logErrorMessage(String msg) {
		log(msg, IStatus.ERROR, null, false, false);
	}
	
	public static void logWarningMessage(String msg) {
		log(msg, IStatus.WARNING, null, false, false);
	}
	
	private static RuntimeException initRuntimeException(String message, Throwable e) {
		return new RuntimeException(message, e);
	}

}
