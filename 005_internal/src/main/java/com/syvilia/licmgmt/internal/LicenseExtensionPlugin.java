/*
 * Bundle lifecycle hooks that, on start, create an object for each contribution to the event
 * subscriber extension point and register each with the shared license service for events; on
 * stop, they unregister those same objects. The created objects are kept in a field so that stop
 * undoes exactly what start registered.
 */
package com.syvilia.licmgmt.internal;

import com.syvilia.licmgmt.ILicenseService;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class LicenseExtensionPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.syvilia.licmgmt";

	private static final String EXTENSION_POINT_ID = "com.syvilia.licmgmt.eventSubscriber";
	private static final String EXTENSION_ID = "eventSubscriber";

	/**
	 * Stays null until start runs, which is why stop checks for null.
	 */
	private Collection<Object> eventBusSubscribers;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		eventBusSubscribers = loadEventBusSubscribers();
		// The cast assumes the shared instance is a LicenseService; any other implementation
		// throws ClassCastException here.
		for (Object subscriber : eventBusSubscribers) {
			((LicenseService) ILicenseService.INSTANCE).registerForEvents(subscriber);
		}
	}

	private Collection<Object> loadEventBusSubscribers() {
		IExtensionRegistry extensionRegistry = RegistryFactory.getRegistry();

		// With no registry, an empty list means nothing is registered now or unregistered at stop.
		if (extensionRegistry == null)
			return Collections.emptyList();

		Collection<Object> eventBusSubscribers = new LinkedList<Object>();

		IConfigurationElement[] elements = extensionRegistry.getConfigurationElementsFor(EXTENSION_POINT_ID);
		for (IConfigurationElement element : elements) {
			// Catching Throwable per element logs a broken contribution and skips it, so the
			// remaining elements still load.
			try {
				Object extension = element.createExecutableExtension(EXTENSION_ID);
				eventBusSubscribers.add(extension);

			} catch (Throwable e) {
				getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, 0,
						"Failed to load SYVILIA license event bus subscribersw from " + element.getContributor(), e));
			}
		}

		return eventBusSubscribers;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (eventBusSubscribers != null)
			for (Object subscriber : eventBusSubscribers) {
				((LicenseService) ILicenseService.INSTANCE).unregisterForEvents(subscriber);
			}
		// Subscribers are unregistered before the superclass shuts the bundle down.
		super.stop(context);
	}

}
