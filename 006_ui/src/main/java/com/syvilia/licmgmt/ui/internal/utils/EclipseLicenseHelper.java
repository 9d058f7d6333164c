/*
 * Connects the UI's registered license features to the license service. It resolves license
 * managers by feature id and minimal version, and it looks up registered features by id to get
 * their names and URLs. acquireImportedLicenses runs through every feature in a progress dialog.
 * It asks isLicenseUpdateable, which in turn uses isAnyFeatureUpdateable on local licenses, and it
 * calls updateLicense only when the answer is yes. getHighestLicenseVersion uses isRegularLicense
 * to pick the highest version among non-trial entries for a feature. The protected service,
 * feature-list, run and check methods are the points a subclass can override.
 */
package com.syvilia.licmgmt.ui.internal.utils;

import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxLicenseInfo;
import com.xformation.lmx.LmxLicenseType;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.internal.LicenseVersion;
import com.syvilia.licmgmt.internal.LoggingHelper;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.model.LicenseTableModel;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * This class provides common methods for checking out and acquiring licenses.
 *
 */
public class EclipseLicenseHelper {
	/**
	 * Shared instance used by the label providers and other UI code.
	 */
	public static final EclipseLicenseHelper INSTANCE = new EclipseLicenseHelper();

	/**
	 * The feature must not be null. Its id and minimal required version together select the
	 * manager, and the service's LicenseException is passed on to the caller.
	 */
	public ILicenseManager getLicenseManager(AbstractLicenseFeature feature) throws LicenseException {
		String featureId = feature.getLicenseFeatureId();
		String featureVer = feature.getMinimalRequiredLicenseVersion();
		return getEclipseLicenseService().getLicenseManager(featureId, featureVer);
	}

	protected ILicenseService getEclipseLicenseService() {
		return ILicenseService.INSTANCE;
	}

	/**
	 * Scans all loaded managers and returns the first whose feature id matches, or null when none
	 * matches.
	 */
	public ILicenseManager getLoadedLicenseManager(String featureId) {

		return getEclipseLicenseService().getAllLicenseManagers().stream()
				.filter(m -> m.getFeatureId().equals(featureId)).findFirst().orElse(null);

	}

	/**
	 * A null or empty id returns null without reading the feature list; otherwise the first
	 * registered feature with an equal id is returned.
	 */
	public AbstractLicenseFeature getLicenseFeature(String featureId) {
		if (featureId == null || featureId.isEmpty())
			return null;

		return getLicenseFeatures().stream().filter(f -> f.getLicenseFeatureId().equals(featureId)).findFirst()
				.orElse(null);
	}

	protected List<AbstractLicenseFeature> getLicenseFeatures() {
		return LicenseManagementUiActivator.getDefault().getLicenseFeatures();
	}

	/**
	 * An unknown id falls back to the raw id itself, and a null id returns null.
	 */
	public String getFeatureAndProductName(String featureId) {
		AbstractLicenseFeature licenseFeature = getLicenseFeature(featureId);
		return licenseFeature == null ? featureId : getFeatureAndProductName(licenseFeature);
	}

	/**
	 * This and the other URL getters below return null for ids that have no registered feature.
	 */
	public String getFeatureUrl(String featureId) {
		AbstractLicenseFeature licenseFeature = getLicenseFeature(featureId);
		return licenseFeature == null ? null : licenseFeature.getFeatureUrl();
	}

	public String getFaqUrl(String featureId) {
		AbstractLicenseFeature licenseFeature = getLicenseFeature(featureId);
		return licenseFeature == null ? null : licenseFeature.getFaqUrl();

	}

	public String getSupportUrl(String featureId) {
		AbstractLicenseFeature licenseFeature = getLicenseFeature(featureId);
		return licenseFeature == null ? null : licenseFeature.getSupportUrl();
	}

	public String getFeatureAndProductName(AbstractLicenseFeature licenseFeature) {
		if (licenseFeature == null)
			return null;

		String productName = licenseFeature.getProductName();
		String featureName = licenseFeature.getFeatureName();

		// An empty name counts as invalid, just like a null one, and the method throws instead of
		// building a partial name.
		if (featureName == null || featureName.isEmpty() || productName == null || productName.isEmpty())
			throw new IllegalStateException(
					"product and feature names must not be null or empty: " + licenseFeature.getLicenseFeatureId());

		return ensureItemisProductName(productName) + " " + featureName;
	}

	/**
	 * The name must not be null; when the prefix is missing it is added together with a separating
	 * space.
	 */
	public String ensureItemisProductName(String productName) {
		return productName.startsWith("itemis") ? productName : "itemis " + productName;
	}

	public void acquireImportedLicenses(Shell shell, String licenseFile) {
		// The feature list is read on the calling thread before the operation starts.
		List<AbstractLicenseFeature> licenseFeatures = getLicenseFeatures();
		IRunnableWithProgress op = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// One work unit per feature, which matches the worked(1) call at the end of every
				// iteration, including failed ones.
				monitor.beginTask("Try to acquire licenses from imported file", licenseFeatures.size());
				// With a shell, the table model listener is paused while licenses update; the
				// finally block turns it back on and runs a single model update.
				if (shell != null) {
					LicenseTableModel.getInstance().setListenerEnabled(false);
				}
				try {
					for (AbstractLicenseFeature licenseFeature : licenseFeatures) {
						try {

							// checkout/acquire the license manager
							ILicenseManager licenseManager = getLicenseManager(licenseFeature);

							// check if license file contain a license for the
							// current feature
							// and if current used license is a local license
							// and have a lower level as
							// licenses in the new imported file

							if (isLicenseUpdateable(licenseFile, licenseManager)) {
								monitor.subTask("Updating license feature '" + licenseManager.getFeatureId() + "'");
								// triggers a (re-)acquire of the license
								((LicenseManager) licenseManager).updateLicense(true);
							}

							// Cancellation is checked after each feature. The InterruptedException
							// ends the loop, the finally block still restores the listener, and
							// the outer catch absorbs the exception.
							if (monitor.isCanceled()) {
								LoggingHelper.warn(
										"Acquiring of imported license file with feature %s (%s) and version %s was canceled by the user!",
										new Object[] { licenseFeature.getFeatureName(),
												licenseFeature.getLicenseFeatureId(),
												licenseFeature.getMinimalRequiredLicenseVersion() });
								throw new InterruptedException();
							}
						} catch (LicenseException e) {
							// A checkout failure for one feature is logged and the loop moves on
							// to the next feature.
							LoggingHelper.info("Unable to checkout a license for feature %s (%s) with version %s!",
									new Object[] { licenseFeature.getFeatureName(),
											licenseFeature.getLicenseFeatureId(),
											licenseFeature.getMinimalRequiredLicenseVersion() });
						}
						monitor.worked(1);
					}
				} finally {
					if (shell != null) {
						LicenseTableModel.getInstance().setListenerEnabled(true);
						// The operation runs on a worker thread because fork is true, so the model
						// update is sent to the UI thread and waits there.
						Display.getDefault().syncExec(() -> {
							LicenseTableModel.getInstance().updateModel(shell);

						});
					}
				}
			}
		};
		try {
			run(shell, op);
		} catch (InvocationTargetException e) {
			// Failures inside the operation are logged; a cancelled run ends quietly.
			LicenseManagementUiActivator.log("Failed to acquire licenses", IStatus.ERROR, e, false, false);
		} catch (InterruptedException e) {
		}
	}

	protected void run(Shell shell, IRunnableWithProgress op) throws InvocationTargetException, InterruptedException {
		// The first true runs the operation in a separate thread, and the second makes the dialog
		// cancelable.
		new ProgressMonitorDialog(shell).run(true, true, op);
	}

	protected boolean isLicenseUpdateable(String licenseFile, ILicenseManager licenseManager)
			throws LicenseException {
		// A disabled manager is never updated.
		if (licenseManager.isEnabled()) {
			// A requested acquire that has not yet checked out qualifies at once, without looking
			// at the license files.
			if ((!licenseManager.isCheckedOut()) && ((LicenseManager) licenseManager).isAcquireRequested()) {
				return true;
			}
			List<LmxLicenseInfo> licenseInfos = licenseManager.getLicenseInfos();
			for (LmxLicenseInfo licenseInfo : licenseInfos) {
				// Only local license files are examined, so other license types are skipped.
				if (licenseInfo.getLicenseType() == LmxLicenseType.LMX_TYPE_LOCAL) {
					if (isAnyFeatureUpdateable(licenseManager, licenseInfo.getFeatures(), licenseFile)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected boolean isAnyFeatureUpdateable(ILicenseManager licenseManager, List<LmxFeatureInfo> features,
			String licenseFile) throws LicenseException {
		for (LmxFeatureInfo featureInfo : features) {
			// Entries are matched by comparing their feature name with the manager's feature id.
			if (licenseManager.getFeatureId().equals(featureInfo.getFeatureName())) {
				LmxFeatureInfo lmFeatureInfo = licenseManager.getFeatureInfo();

				// use current imported file, because it is maybe a new active
				// license feature
				if (lmFeatureInfo == null) {
					// When no feature is active, any matching entry qualifies.
					return true;
				}
				// the current feature is a trial license or comes from the
				// imported file; update if the new type ranks at least as high
				if (lmFeatureInfo.getLicenseType() == LmxLicenseType.LMX_TYPE_TRIAL
						|| lmFeatureInfo.getPath().equals(licenseFile)) {

					LmxLicenseType currentUsedFeatureInfoType = lmFeatureInfo.getLicenseType();
					LmxLicenseType potentiallyUsableFeatureInfoType = featureInfo.getLicenseType();

					// This compares the numeric values of the two type constants. The candidate
					// qualifies when its value is not greater than the current type's value.
					if (potentiallyUsableFeatureInfoType.getValue() <= currentUsedFeatureInfoType.getValue()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public LicenseVersion getHighestLicenseVersion(String featureId, Collection<LmxLicenseInfo> licenseInfos) {
		LicenseVersion highestLicenseVersion = null;
		for (LmxLicenseInfo licenseInfo : licenseInfos) {
			for (LmxFeatureInfo featureInfo : licenseInfo.getFeatures()) {
				// Trial entries are skipped, and each entry must have a non-null feature name
				// because equals is called on it.
				if (featureInfo.getFeatureName().equals(featureId) && isRegularLicense(featureInfo)) {
					LicenseVersion licenseVersion = new LicenseVersion(featureInfo.getMajorVer(),
							featureInfo.getMinorVer());
					// Only a strictly greater version replaces the current one, so when versions
					// are equal the first one found is kept.
					if (highestLicenseVersion == null || licenseVersion.compareTo(highestLicenseVersion) >= 1) {
						highestLicenseVersion = licenseVersion;
					}
				}
			}
		}
		// Returns null when no regular license exists for the feature.
		return highestLicenseVersion;
	}

	public LicenseManager getLicenseManager(ILicenseManager licenseManager) {
		// A manager that is not a LicenseManager makes this cast throw ClassCastException.
		return (LicenseManager) licenseManager;
	}

	protected boolean isRegularLicense(LmxFeatureInfo featureInfo) {
		if (featureInfo == null)
			return false;

		switch (featureInfo.getLicenseType()) {
		case LMX_TYPE_LOCAL:
		case LMX_TYPE_NETWORK:
		case LMX_TYPE_BORROW:
		case LMX_TYPE_GRACE:
			return true;
		case LMX_TYPE_TRIAL:
			return false;
		default:
			// Any type beyond the five listed throws instead of being treated as a trial.
			throw new UnsupportedOperationException("Invalid license type: " + featureInfo.getLicenseType());
		}
	}
}
