/*
 * Keeps a caller-owned map of license feature id to enabled flag in step with the checkbox column
 * of a table viewer. Each check or uncheck on a TableItemData row overwrites that id's entry, and
 * the viewer is then refreshed.
 */
package com.syvilia.licmgmt.ui.internal.preferences;

import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.Map;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewer;

public class LicenseEnabledListener implements ICheckStateListener {
	private final Map<String, Boolean> licensesEnabled;
	private TableViewer viewer;

	public LicenseEnabledListener(TableViewer viewer, Map<String, Boolean> licensesEnabled) {
		this.viewer = viewer;
		this.licensesEnabled = licensesEnabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse
	 * .jface.viewers.CheckStateChangedEvent)
	 */
	public void checkStateChanged(CheckStateChangedEvent event) {
		Object obj = event.getElement();
		// Elements of any other type are ignored and leave the map unchanged.
		if (obj instanceof TableItemData) {
			TableItemData itemData = (TableItemData) obj;
			String licenseFeatureID = itemData.getLicenseFeature().getLicenseFeatureId();
			boolean isChecked = event.getChecked();
			licensesEnabled.put(licenseFeatureID, isChecked);
			// The refresh lets labels that depend on the map show the new state.
			viewer.refresh();
		}
	}
}
