/*
 * Adds a dialog entry that lets the user import a license file through the UI helper, and closes
 * the dialog only when that import reports success.
 */
package com.syvilia.licmgmt.ui.internal.dialogs.actions;

import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.utils.LicenseUiHelper;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Action to allow the user to import a license file.
 * 
 */
public class ImportLicenseAction extends AbstractInvalidLicenseAction {

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/import.png");
	}

	@Override
	public String getActionText() {
		return "Import a license.";
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		// Six characters span "Import" at the start of the text.
		int length = 6;
		return createStyleRange(start, length);
	}

	@Override
	public void run(Composite parent) {
		// The helper gets the dialog's shell as its parent; a false result leaves the dialog open.
		if (LicenseUiHelper.importLicense(parent.getShell())) {
			parent.getShell().close();
		}
	}

}
