/*
 * Adds a dialog entry that asks the license manager to acquire its license again after acquisition
 * from the license server has failed.
 */
package com.syvilia.licmgmt.ui.internal.dialogs.actions;

import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Action to ask the license manager to retry the acquisition of a failed
 * license
 * 
 */
public class RetryLicenseAction extends AbstractInvalidLicenseAction {

	private final LicenseManager licenseManager;

	public RetryLicenseAction(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/retry.png");
	}

	@Override
	public String getActionText() {
		// The embedded newline splits the text over two lines; the highlight range covers only
		// part of the first.
		return "Retry to acquire a license \n from the license server.";
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		// Five characters span "Retry".
		int length = 5;
		return createStyleRange(start, length);
	}

	@Override
	public void run(Composite parent) {
		// retry to acquire the license
		licenseManager.acquire();
	}

}
