/*
 * Colors a license row's text by its status, looked up in a fixed table of status to system color.
 * A row whose license is not checked out and whose id maps to false in the enabled-preference map
 * is colored as DEACTIVATED, whatever its own status. Statuses missing from the table give null,
 * which leaves the viewer's default foreground.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.syvilia.licmgmt.LicenseStatus;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class LicenseTableViewerLabelProvider extends ColumnLabelProvider {


	private Map<String, Boolean> prefLicenseEnabled;

	/**
	 * 
	 * @param licensesEnabled
	 * preference map for license ids and their enabled value
	 */
	public LicenseTableViewerLabelProvider(Map<String,Boolean> licensesEnabled) {
		prefLicenseEnabled = licensesEnabled;
	}
	
	/**
	 * Filled through an anonymous HashMap subclass initializer; only these five statuses get a
	 * color.
	 */
	private static final Map<LicenseStatus, Integer> STATUS_COLOR_MAP = new HashMap<LicenseStatus, Integer>() {{
		put(LicenseStatus.UNCHECKED, SWT.COLOR_DARK_GRAY);
		put(LicenseStatus.UNUSED, SWT.COLOR_DARK_GRAY);
		put(LicenseStatus.MISSING, SWT.COLOR_RED);
		put(LicenseStatus.EXPIRED, SWT.COLOR_DARK_RED);
		put(LicenseStatus.DEACTIVATED, SWT.COLOR_DARK_GRAY);
	}};
	
	@Override
	public Color getForeground(Object element) {
		TableItemData data = (TableItemData) element;
		
		Integer colorCode = getColorCode(data);
		
		if(colorCode == null) {
			return null;
		}
		
		return Display.getDefault().getSystemColor(colorCode);
	}

	private Integer getColorCode(TableItemData data) {
		LicenseStatus statusToColor = data.getStatus();
		String licenseId = data.getLicenseFeature() != null ? data.getLicenseFeature().getLicenseFeatureId() : null;
		Boolean value = prefLicenseEnabled.get(licenseId);
		
		// A checked-out license keeps its real status color even when its preference is disabled.
		if(!data.getLicenseManager().isCheckedOut()) {
			if (value != null && !value) {
				statusToColor = LicenseStatus.DEACTIVATED;
			}
		}		
		
		Integer colorCode = STATUS_COLOR_MAP.get(statusToColor);
		
		return colorCode;
	}
	
}
