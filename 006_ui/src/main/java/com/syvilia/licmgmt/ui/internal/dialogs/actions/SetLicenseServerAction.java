/*
 * Adds a dialog entry that opens the Eclipse preference dialog on the license preference page,
 * where the license server is set.
 */
package com.syvilia.licmgmt.ui.internal.dialogs.actions;

import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.preferences.LicensePreferencePage;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * 
 * Action to set the license server to fix network issues for network licenses.
 * 
 */
public class SetLicenseServerAction extends AbstractInvalidLicenseAction {

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/configure.png");
	}

	@Override
	public String getActionText() {
		return "Configure server to use floating license";
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		// Sixteen characters span "Configure server".
		int length = 16;
		return createStyleRange(start, length);
	}

	@Override
	public void run(Composite parent) {
		// The page id is both the page that is selected and the only entry in the display filter,
		// so the dialog shows just that page. The null argument means no extra data is passed to
		// it.
		PreferenceDialog preferenceDialog = PreferencesUtil.createPreferenceDialogOn(parent.getShell(),
				LicensePreferencePage.PREF_PAGE_ID, new String[] { LicensePreferencePage.PREF_PAGE_ID }, null);
		preferenceDialog.open();
	}

}
