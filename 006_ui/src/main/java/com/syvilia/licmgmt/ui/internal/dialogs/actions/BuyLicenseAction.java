/*
 * Offers the invalid-license dialog an entry that opens the feature's purchase page through the
 * platform launcher. One flag switches both the wording and the highlighted span between buying a
 * license and extending maintenance.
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
 * Action to allow the user to go to the website to buy a license.
 * 
 */
public class BuyLicenseAction extends AbstractInvalidLicenseAction {

	private static final String BUY_LICENSE_MESSAGE = "Buy a license at the website.";
	private static final String EXTEND_MAINTANANCE_MESSAGE = "Extend maintenance for your license.";
	private final String featureId;
	/**
	 * Fixed at construction; the one-argument constructor passes false, which gives the buy
	 * wording.
	 */
	private final boolean extendMaintanance;

	public BuyLicenseAction(String featureId) {
		this(featureId, false);
	}

	public BuyLicenseAction(String featureId, boolean extendMaintanance) {
		this.featureId = featureId;
		this.extendMaintanance = extendMaintanance;
	}

	@Override
	public Image getImage() {
		return LicenseManagementUiActivator.getDefault().getImage("icons/buy.png");
	}

	@Override
	public String getActionText() {
		return extendMaintanance ? EXTEND_MAINTANANCE_MESSAGE : BUY_LICENSE_MESSAGE;
	}

	@Override
	public StyleRange getStyleRange() {
		int start = 0;
		// The span starts at 0 and covers the leading words of the text: 18 characters is "Extend
		// maintenance" and 3 is "Buy". Editing either message means updating its length here.
		int length = extendMaintanance ? 18 : 3;
		return createStyleRange(start, length);
	}

	@Override
	public void run(Composite parent) {
		Program.launch(EclipseLicenseHelper.INSTANCE.getFeatureUrl(featureId));
	}

}
