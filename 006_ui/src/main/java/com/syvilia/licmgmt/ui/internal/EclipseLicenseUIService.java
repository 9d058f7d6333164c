/*
 * Opens the 'Handle Invalid License' dialog for a given license manager, parented on the active
 * workbench window's shell.
 */
package com.syvilia.licmgmt.ui.internal;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ui.IEclipseLicenseUIService;
import com.syvilia.licmgmt.ui.internal.dialogs.HandleInvalidLicenseDialog;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Default implementation of #IEclipseLicenseUIService.
 */
public class EclipseLicenseUIService implements IEclipseLicenseUIService {

	@Override
	public void openHandleInvalidLicenseDialog(final ILicenseManager licManager) {
		// getActiveWorkbenchWindow() returns null off the UI thread or with no window open, so
		// this must run on the UI thread.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		final HandleInvalidLicenseDialog dialog = new HandleInvalidLicenseDialog(shell, licManager);
		dialog.open();
	}

}
