/*
 * Adds a dialog entry that turns off the license check for one feature by writing the preference,
 * then closes the dialog's shell. Its text names the feature and product through the helper.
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
 * Action to disable the license check for a given license
 * 
 */
public class DisableLicenseAction extends AbstractInvalidLicenseAction {

	private final String licenseFeatureId;

	public DisableLicenseAction(String featureId) {
		licenseFeatureId = featureId;
	}

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/disable.png");
	}

	@Override
	public String getActionText() {
		return new StringBuilder("Disable the ").append(EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(licenseFeatureId))
				.append(".").toString();
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		// Seven characters cover "Disable", the fixed prefix that getActionText puts before the
		// feature name.
		int length = 7;
		return createStyleRange(start, length);
	}

	/**
	 * The preference is written before the shell is closed, so the change is stored even though
	 * the dialog goes away right after.
	 */
	@Override
	public void run(Composite parent) {
		// disable the license check
		LicensePreferences.setLicenseEnabled(licenseFeatureId, false);
		// close the dialog
		parent.getShell().close();
	}

}
