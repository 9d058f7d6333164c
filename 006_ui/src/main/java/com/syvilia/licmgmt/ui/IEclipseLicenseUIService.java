package com.syvilia.licmgmt.ui;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ui.internal.EclipseLicenseUIService;

/**
 * This interface shall provide methods that are related to the Eclipse user interfaces.
 */
public interface IEclipseLicenseUIService {

	/**
	 * This constant is needed to access all methods of the interface.
	 */
	public static IEclipseLicenseUIService INSTANCE = new EclipseLicenseUIService();

	/**
	 * Opens a 'Handle Invalid License' dialog for a certain license manager.
	 * 
	 * @param licenseManager
	 *            the license manager for which the dialog is opened.
	 */
	public void openHandleInvalidLicenseDialog(ILicenseManager licenseManager);

}
