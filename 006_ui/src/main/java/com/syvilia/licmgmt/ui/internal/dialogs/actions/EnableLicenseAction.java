/*
 * Adds a dialog entry that turns the license check for one feature back on by writing the
 * preference. Its text names the feature and product through the helper.
 */
package com.syvilia.licmgmt.ui.internal.dialogs.actions;

import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Action to enable the license check
 * 
 */
public class EnableLicenseAction extends AbstractInvalidLicenseAction {
	private final String licenseFeatureId;

	public EnableLicenseAction(String featureId) {
		licenseFeatureId = featureId;
	}

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/enable.png");
	}

	@Override
	public String getActionText() {
		return new StringBuilder("Enable the ").append(EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(licenseFeatureId))
				.append(".").toString();
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		// Six characters cover "Enable", the fixed prefix of the built text.
		int length = 6;
		return createStyleRange(start, length);
	}

	@Override
	public void run(Composite parent) {
		// Unlike the disable action, this leaves the shell open after the preference is set.
		LicensePreferences.setLicenseEnabled(licenseFeatureId, true);
	}
}
