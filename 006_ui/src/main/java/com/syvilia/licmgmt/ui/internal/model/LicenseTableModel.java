/*
 * Keeps one shared set of table rows, one for each license feature the activator reports, and
 * rebuilds it whenever any of their license managers fires a change. A rebuild removes this object
 * as listener from the old rows, fetches each feature's manager, registers again, creates fresh
 * rows and then tells Observable observers. Features whose manager cannot be obtained are logged
 * and left out.
 */
package com.syvilia.licmgmt.ui.internal.model;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseChangedListener;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.internal.LoggingHelper;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * 
 *         Singleton wrapper for {@link AbstractLicenseFeature}s and their
 *         {@link ILicenseManager}
 * 
 */
public class LicenseTableModel extends Observable implements ILicenseChangedListener {

	/**
	 * Read from the activator only on the first getInstance call.
	 */
	private static List<AbstractLicenseFeature> licensesFeatures;
	private static LicenseTableModel instance = null;
	/**
	 * Because this is a set, rows that are equal under TableItemData.equals collapse into one;
	 * getModel hands out this live set.
	 */
	private final Set<TableItemData> model = new HashSet<TableItemData>();
	private volatile boolean listenerEnabled = true;

	public static LicenseTableModel getInstance() {
		if (instance == null) {
			instance = new LicenseTableModel();
			licensesFeatures = LicenseManagementUiActivator.getDefault().getLicenseFeatures();
		}
		return instance;
	}

	public Set<TableItemData> getModel() {
		return model;
	}

	public void updateModel(Shell shell) {
		synchronized (this) {
			clearModel();
			for (int i = 0; i < licensesFeatures.size(); i++) {
				AbstractLicenseFeature licenseFeature = licensesFeatures.get(i);
				try {
					ILicenseManager licenseManager = EclipseLicenseHelper.INSTANCE.getLicenseManager(licenseFeature);
					licenseManager.addListener(this);
					model.add(new TableItemData(licenseFeature, licenseManager));
				} catch (LicenseException e) {
					LoggingHelper.warn("Unable to get a license manager for feature '%s'. Error:\n%s",
							new Object[] { licenseFeature, e.getMessage() });
				}
			}
		}
		// Observers are notified after the synchronized block ends, so they run without holding
		// the model's lock.
		setChanged();
		notifyObservers();
	}

	public void clearModel() {
		for (TableItemData data : model) {
			data.getLicenseManager().removeListener(this);
		}
		model.clear();
	}

	@Override
	public void notify(LicenseNotificationEvent event, ILicenseManager licenseManagerWithChangedLicenseStatus) {
		// Any change from any registered manager rebuilds the whole model; while the flag is off,
		// events are dropped, not queued.
		if (!listenerEnabled) {
			return;
		}
		updateModel(null);
	}

	public void setListenerEnabled(boolean enabled) {
		this.listenerEnabled = enabled;
	}

}
