/*
 * Turns license warning and error events, which an event bus delivers to the two @Subscribe
 * methods, into pop-ups of the notification service. Both handlers go through show, which drops an
 * event whose feature has notifications switched off. Otherwise it appends a link line to the
 * message and passes the checker's listener as the handler for that link.
 */
package com.syvilia.licmgmt.ui.internal.utils;

import com.google.common.eventbus.Subscribe;
import com.syvilia.licmgmt.internal.events.LicenseErrorEvent;
import com.syvilia.licmgmt.internal.events.LicenseEvent;
import com.syvilia.licmgmt.internal.events.LicenseWarningEvent;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.startup.LicenseChecker;
import com.syvilia.licmgmt.ui.notification.NotificationService;

import org.eclipse.swt.graphics.Image;

/**
 * Subscriber of the license service's events: shows warnings and errors as pop-ups, unless the notifications of
 * their feature are turned off. Their link opens the license preference page.
 */
public class LicenseNotifications {

	/**
	 * Path of the bell icon inside the UI plug-in; getImage resolves it through the activator.
	 */
	private static final String NOTIFICATION_IMG = "icons/bell_enabled.png";

	/**
	 * String.format turns %n into the platform line separator, so the link starts on its own line,
	 * and the a tags mark that part of the text as a link.
	 */
	private static final String OPEN_PREFERENCES_LINK = "%n<a>Open preferences</a>";

	@Subscribe
	public void showWarning(LicenseWarningEvent event) {
		show(event, event.getTitle());
	}

	@Subscribe
	public void showError(LicenseErrorEvent event) {
		show(event, "License problem with feature '" + event.getFeatureId() + "'");
	}

	private void show(LicenseEvent event, String title) {
		// An event without a feature id is always shown; only an event for a known feature whose
		// notification preference is off is skipped.
		if (event.getFeatureId() != null && !LicensePreferences.isLicenseNotification(event.getFeatureId())) {
			return;
		}
		NotificationService.getInstance().addNotification(title, event.getText() + String.format(OPEN_PREFERENCES_LINK),
				getImage(), LicenseChecker.OPEN_LICENSE_PREFERENCES_LISTENER);
	}

	/**
	 * Protected, so a subclass can supply another image.
	 */
	protected Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage(NOTIFICATION_IMG);
	}
}
