/*
 * Shows a row's feature name, taken from the license feature when present, otherwise from the last
 * dot-separated segment of the feature info name; rows with neither show an empty string.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.Map;

public class FeatureLabelProvider extends LicenseTableViewerLabelProvider {

	public FeatureLabelProvider(Map<String, Boolean> licensesEnabled) {
		super(licensesEnabled);
	}

	@Override
	public String getText(Object element) {
		TableItemData data = (TableItemData) element;
		String featureName = "";
		if (data.getLicenseFeature() != null) {
			featureName = data.getLicenseFeature().getFeatureName();
		} else if (data.getFeatureInfo() != null) {
			// A null name becomes empty; for a.b.Viewer, sep is 3 and the text is Viewer, and with
			// no dot sep is -1 and the whole name is kept.
			String fName = data.getFeatureInfo().getFeatureName() == null ? "" : data.getFeatureInfo().getFeatureName();
			int sep = fName.lastIndexOf('.');
			featureName = sep >= 0 ? fName.substring(sep + 1) : fName;
		}
		return featureName;
	}
}
