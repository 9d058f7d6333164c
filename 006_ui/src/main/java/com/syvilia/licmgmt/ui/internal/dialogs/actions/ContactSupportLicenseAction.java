/*
 * Adds a dialog entry that opens the support page for the given feature by passing the helper's
 * URL to the platform launcher.
 */
package com.syvilia.licmgmt.ui.internal.dialogs.actions;

import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 *         Action to allow the user to go to the website to contact the
 *         support.
 * 
 */
public class ContactSupportLicenseAction extends AbstractInvalidLicenseAction {

	private String featureId;

	public ContactSupportLicenseAction(String featureId) {
		this.featureId = featureId;
	}

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/support.png");
	}

	@Override
	public String getActionText() {
		return "Contact support to get help.";
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		// Fifteen characters span "Contact support" at the start of the action text, so keep this
		// number in step with that text.
		int length = 15;
		return createStyleRange(start, length);
	}

	@Override
	public void run(Composite parent) {
		// The URL is looked up on every run rather than stored, so it follows whatever the helper
		// returns for featureId at that moment.
		Program.launch(EclipseLicenseHelper.INSTANCE.getSupportUrl(featureId));
	}

}
