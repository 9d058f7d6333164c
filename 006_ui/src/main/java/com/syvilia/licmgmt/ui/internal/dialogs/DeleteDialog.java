/*
 * Builds a delete confirmation for one license file. At construction it asks each registered
 * feature's license manager for its license path and lists, sorted, every feature whose path
 * equals the file's absolute path. It also records those managers so the caller can reach them
 * after the user confirms. Features whose manager can't be obtained are logged as warnings and
 * skipped.
 */
package com.syvilia.licmgmt.ui.internal.dialogs;

import com.xformation.lmx.LmxFeatureInfo;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.internal.LoggingHelper;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the delete warning message.
 */
public class DeleteDialog extends MessageDialog {

	/**
	 * Formatted with the file name; %n gives platform line separators, and init appends one line
	 * per matching feature after the colon.
	 */
	private static final String DELETE_DIALOG_MESSAGE = "Do you really want to delete license file \"%s\"?%n%nIt contains licenses for the following feature(s):";

	private final File licenseFile;

	/**
	 * A set, so a manager equal to one already added is stored once.
	 */
	private final Set<ILicenseManager> relatedLicenseManagers = new HashSet<ILicenseManager>();

	private static final String[] MSG_DIALOG_BUTTON_LABELS = new String[]{"OK", "Cancel"};

	public DeleteDialog(Shell parentShell, File licenseFile) {
		super(parentShell, "Confirm Delete", null, "", MessageDialog.QUESTION_WITH_CANCEL, MSG_DIALOG_BUTTON_LABELS, 0);
		this.licenseFile = licenseFile;

		init();
	}

	public Set<ILicenseManager> getRelatedLicenseManagers() {
		return relatedLicenseManagers;
	}

	private void init() {
		String msg = String.format(DELETE_DIALOG_MESSAGE, licenseFile.getName());
		Collection<AbstractLicenseFeature> licenseFeatures = LicenseManagementUiActivator.getDefault()
				.getLicenseFeatures();

		Set<String> featureNames = new HashSet<String>();
		for (AbstractLicenseFeature feature : licenseFeatures) {
			LmxFeatureInfo licenseInfo = null;
			try {
				ILicenseManager licManager = EclipseLicenseHelper.INSTANCE.getLicenseManager(feature);
				licenseInfo = licManager.getFeatureInfo();
			} catch (LicenseException e) {
				LoggingHelper.warn("Unable to get a license manager for feature '%s'. Error:\n%s", feature,
						e.getMessage());
			}
			// Compares plain path strings, so the same file given in another path form or case
			// won't match.
			if (licenseInfo != null && licenseFile.getAbsolutePath().equals(licenseInfo.getPath())) {
				if (feature != null) {
					// Names go into a set, so duplicate names appear once; they are sorted below
					// for a stable order.
					featureNames.add(feature.getProductName() + " " + feature.getFeatureName());
					addRelatedLicenseManager(feature);
				} else {
					featureNames.add(licenseInfo.getFeatureName());
				}
			}
		}

		List<String> sortedFeatureNames = new ArrayList<String>(featureNames);
		Collections.sort(sortedFeatureNames);

		for (String featureName : sortedFeatureNames) {
			msg += String.format("%n - %s", featureName);
		}
		message = msg;
	}

	private void addRelatedLicenseManager(AbstractLicenseFeature licenseFeature) {
		try {
			ILicenseManager manager = EclipseLicenseHelper.INSTANCE.getLicenseManager(licenseFeature);
			relatedLicenseManagers.add(manager);
		} catch (LicenseException e) {
			// Only logs the error; the feature is still listed but its manager is missing from the
			// returned set.
			LicenseManagementUiActivator.log(e.getMessage(), IStatus.ERROR, null, false, false);
		}
	}
}
