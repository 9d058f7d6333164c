/*
 * Adds a dialog entry asking the user to plug in a USB dongle. Running it only asks the license
 * manager to acquire again, so it helps only once the dongle is present.
 */
package com.syvilia.licmgmt.ui.internal.dialogs.actions;

import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Action to ask the user to plug in a USB dongle
 * 
 */
public class PluginDongleLicenseAction extends AbstractInvalidLicenseAction {
	private final LicenseManager licenseManager;

	/**
	 * Holds the manager whose acquire is re-run; nothing here checks the outcome or closes the
	 * dialog.
	 */
	public PluginDongleLicenseAction(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/usb.png");
	}

	@Override
	public String getActionText() {
		return "Plug-in the USB dongle and retry.";
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		int length = 7;
		// Seven characters span "Plug-in", hyphen included.
		return createStyleRange(start, length);
	}

	@Override
	public void run(Composite parent) {
		// retry to acquire the license
		licenseManager.acquire();
	}

}
