/*
 * Works out one of three notification states for each table row and uses it to pick the row's
 * suffix text, bell icon and tooltip. A row with no license feature, or whose feature id is not a
 * key in the caller's notifications map, is UNSETTABLE and gets empty text, no image and an empty
 * tooltip. The map is read on every call, so changes the caller makes show up on the next label
 * refresh. Both icons are loaded once, when the class is initialised, through the activator's
 * default instance, so that instance must already exist when the class is first loaded.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 *
 * Provides the label and icon for the notification column.
 *
 */
public class NotificationLabelProvider extends ColumnLabelProvider {

	/**
	 * Every switch below gives UNSETTABLE the same treatment as its default branch: no visible
	 * text, no icon.
	 */
	private static enum NotificationStatus {
		ENABLED, DISABLED, UNSETTABLE
	}

	private static final Image IMG_NOTIFICATION_ENABLED = LicenseManagementUiActivator.getDefault().getImage("icons/bell_enabled_small.png");
	private static final Image IMG_NOTIFICATION_DISABLED = LicenseManagementUiActivator.getDefault()
			.getImage("icons/bell_disabled_small.png");
	/**
	 * Keys are license feature ids, and true means notifications are on. The field holds the
	 * caller's map itself, not a copy.
	 */
	private final Map<String,Boolean> notifications;

	public NotificationLabelProvider(Map<String, Boolean> notifications) {
		super();
		this.notifications = notifications;
	}

	@Override
	public String getText(Object element) {
		TableItemData elem = (TableItemData) element;
		// For example, if the row's feature id maps to false, the state is DISABLED and the suffix
		// is " (off)".
		switch (getNotificationStatus(elem)) {
		case ENABLED:
			return " (on)";
		case DISABLED:
			return " (off)";
		case UNSETTABLE:
		default:
			return "";
		}
	}

	@Override
	public Image getImage(Object element) {
		TableItemData elem = (TableItemData) element;
		switch (getNotificationStatus(elem)) {
		case ENABLED:
			return IMG_NOTIFICATION_ENABLED;
		case DISABLED:
			return IMG_NOTIFICATION_DISABLED;
		case UNSETTABLE:
		default:
			return null;
		}
	}

	@Override
	public String getToolTipText(Object element) {
		TableItemData elem = (TableItemData) element;
		// The tooltip names the action a toggle would perform, so an ENABLED row offers to
		// disable.
		switch (getNotificationStatus(elem)) {
		case ENABLED:
			return "Disable notifications for this license";
		case DISABLED:
			return "Enable notifications for this license";
		case UNSETTABLE:
		default:
			return "";
		}
	}

	private NotificationStatus getNotificationStatus(TableItemData elem) {
		NotificationStatus ret = null;
		AbstractLicenseFeature licenseFeature = elem.getLicenseFeature();
		// The id is read only when a feature exists, and isUsed keeps a null id from ever reaching
		// the map lookup.
		String licenseFeatureId = licenseFeature != null ? licenseFeature.getLicenseFeatureId() : null;
		boolean isUsed = licenseFeature != null;
		// A feature whose id is missing from the map is treated like a row without a feature.
		if (isUsed && notifications.containsKey(licenseFeatureId)) {
			if (notifications.get(licenseFeatureId) == true) {
				ret = NotificationStatus.ENABLED;
			} else {
				ret = NotificationStatus.DISABLED;
			}
		} else {
			ret = NotificationStatus.UNSETTABLE;
		}
		return ret;
	}

}
