package com.syvilia.licmgmt.ui.internal.preferences;

import com.xformation.lmx.LmxFeatureInfo;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;

/**
 * A selection listener for the notification column. Manages the notification
 * state of the clicked element in the provided map.
 */
public class NotificationSelectionListener extends ColumnBasedSelectionListener {

	/**
	 * Map containing all known element states. This map is managed by this class.
	 */
	private final Map<String, Boolean> toBeSavedNotificationSettings;

	/**
	 * Creates a new listener for the provided activation column.
	 *
	 * @param viewer
	 *            the manipulated viewer
	 * @param columnIndex
	 *            the activation column that should respond to the listener's
	 *            action.
	 * @param toBeSavedNotificationSettings
	 *            the map that contains all known element's states.
	 */
	public NotificationSelectionListener(TableViewer viewer, int columnIndex,
			Map<String, Boolean> toBeSavedNotificationSettings) {
		super(viewer, columnIndex);
		this.toBeSavedNotificationSettings = toBeSavedNotificationSettings;
	}

	/**
	 * Toggles the notification state of the selected element, if the element is
	 * part of the managed map.
	 */
	@Override
	protected void doSelectionChanged(SelectionChangedEvent event) {
		// An empty selection gives a null first element and is ignored.
		Object firstElement = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (firstElement instanceof TableItemData) {
			TableItemData tableItemData = (TableItemData) firstElement;
			updateNotification(tableItemData);
		}
	}

	private void updateNotification(TableItemData element) {
		LmxFeatureInfo featureInfo = element.getFeatureInfo();
		AbstractLicenseFeature licenseFeature = element.getLicenseFeature();
		// The feature name from featureInfo is tried first. If it is absent or not a key, the
		// license feature id is used.
		if (featureInfo != null && toBeSavedNotificationSettings.containsKey(featureInfo.getFeatureName())) {
			boolean value = toBeSavedNotificationSettings.get(featureInfo.getFeatureName());
			// Each selection change flips the stored flag. Keys missing from the map are never
			// added, so unknown rows stay untouched.
			toBeSavedNotificationSettings.put(featureInfo.getFeatureName(), !value);
		} else if (licenseFeature != null
				&& toBeSavedNotificationSettings.containsKey(licenseFeature.getLicenseFeatureId())) {
			boolean value = toBeSavedNotificationSettings.get(licenseFeature.getLicenseFeatureId());
			toBeSavedNotificationSettings.put(licenseFeature.getLicenseFeatureId(), !value);
		}
		// Redraws the Notification column with the toggled value.
		viewer.refresh();
	}
}
