package com.syvilia.licmgmt.example;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.ui.IEclipseLicenseUIService;
import com.xformation.lmx.LmxStatus;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;

/**
 * Acquires the license of the example feature when the workbench starts; when it is refused, asks the user what to
 * do.
 */
public class ExampleStartup implements IStartup {

	/**
	 * Eclipse calls earlyStartup off the UI thread, so everything here runs in the background.
	 */
	@Override
	public void earlyStartup() {
		// starts the license UI first, so that it shows the events of the acquire below too
		IEclipseLicenseUIService licenseUi = IEclipseLicenseUIService.INSTANCE;
		try {
			ILicenseManager licenseManager = ILicenseService.INSTANCE.getLicenseManager(ExampleLicenseFeature.FEATURE_ID,
					ExampleLicenseFeature.VERSION);
			// Any status other than LMX_SUCCESS counts as refused and leads to the dialog.
			if (licenseManager.acquire() != LmxStatus.LMX_SUCCESS) {
				// The dialog must be opened on the display thread. asyncExec queues it there and
				// does not wait.
				Display.getDefault().asyncExec(
						() -> licenseUi.openHandleInvalidLicenseDialog(licenseManager));
			}
		} catch (LicenseException e) {
			// Startup still completes; the failure is only printed.
			System.out.println("Example product: no license manager: " + e.getMessage());
		}
	}
}
