/*
 * Handles a click on a table row's action button by dispatching on the row's action type: delete,
 * borrow, return, acquire or release its license. Delete, borrow and return first ask the user
 * through a dialog and go ahead only on OK, while acquire and release run at once. License manager
 * calls run inside a ProgressMonitorDialog on a forked worker thread that cannot be cancelled.
 * Failures are logged, and borrow, return and release failures also show an error dialog posted
 * back to the UI thread. After each action the shared LicenseTableModel is refreshed, unless the
 * control has been disposed.
 */
package com.syvilia.licmgmt.ui.internal.preferences;

import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxStatus;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.dialogs.BorrowingDialog;
import com.syvilia.licmgmt.ui.internal.dialogs.DeleteDialog;
import com.syvilia.licmgmt.ui.internal.model.LicenseTableModel;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Listener class handling an input on the cell editor placed in the action column in the license
 * management view.
 * 
 */
public class ActionButtonSelectionListener extends SelectionAdapter {

	/**
	 * Labels for the return confirmation dialog; MessageDialog.open returns the pressed button's
	 * index, so "OK" at index 0 matches Dialog.OK, which is 0.
	 */
	private final String[] MSG_DIALOG_BUTTON_LABELS = new String[] { "OK", "Cancel" };
	/**
	 * The row this listener serves, fixed for the listener's lifetime.
	 */
	private final TableItemData item;

	/**
	 * Constructor.
	 * 
	 * @param item
	 *            the item which is edited
	 */
	public ActionButtonSelectionListener(TableItemData item) {
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The source control is the parent for every dialog and supplies the shell used below.
		openDialogBox(item, (Control) e.getSource());
	}

	/**
	 * Performs the action of the item, opening a dialog first where needed.
	 * 
	 * @param element
	 *            the item which is edited
	 */
	private void openDialogBox(TableItemData element, Control parent) {
		LmxFeatureInfo featureInfo = element.getFeatureInfo();
		AbstractLicenseFeature licenseFeature = element.getLicenseFeature();
		// Each branch that changes a license refreshes the model afterwards; a cancelled dialog
		// skips both the action and the refresh.
		switch (element.getActionType()) {
		case DELETABLE:
			DeleteDialog dialog = createDeleteDialog(parent, featureInfo);
			// createDeleteDialog returns null when the row's license file is missing or not a
			// regular file, so nothing happens then.
			if (dialog != null && dialog.open() == Dialog.OK) {
				deleteLicense(featureInfo, dialog.getRelatedLicenseManagers());
				updateModel(parent);
			}
			break;
		case BORROWABLE:
			BorrowingDialog borrowDialog = createBorrowDialog(parent,
					featureInfo);
			if (borrowDialog != null && borrowDialog.open() == Dialog.OK) {
				borrowLicense(licenseFeature,
						borrowDialog.getSelectedBorrowHours(), parent);
				updateModel(parent);
			}
			break;
		case RETURNABLE:
			MessageDialog returnDialog = createReturnDialog(parent);
			if (returnDialog.open() == Dialog.OK) {
				returnLicense(licenseFeature, parent);
				updateModel(parent);
			}
			break;
		case ACQUIREABLE:
		// A retry takes the same path as a first acquire.
		case RETRYABLE:
			acquireLicense(element.getLicenseManager(), licenseFeature, parent);
			updateModel(parent);
			break;
		case RELEASABLE:
			releaseLicense(element.getLicenseManager(), licenseFeature, parent);
			updateModel(parent);
			break;
		// Other action types do nothing and skip the refresh.
		default:
			break;
		}
	}

	private void updateModel(Control parent) {
		// The control can be disposed by the time a blocking dialog or operation returns, and the
		// refresh needs its shell.
		if (!parent.isDisposed()) {
			LicenseTableModel.getInstance().updateModel(parent.getShell());
		}
	}

	private void releaseLicense(final ILicenseManager licenseManager,
			final AbstractLicenseFeature licenseFeature, final Control parent) {
		// With fork set to true this runs off the UI thread, so any dialog must go through
		// handleLmxException's asyncExec.
		IRunnableWithProgress op = monitor -> {
			monitor.beginTask("Releasing license"
					+ EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(licenseFeature) + "...", IProgressMonitor.UNKNOWN);
			LmxStatus releaseStatus = licenseManager.release();
			if (!LmxStatus.LMX_SUCCESS.equals(releaseStatus)) {
				handleLmxException(
						parent,
						licenseManager.getStatusMessage(),
						"Error during release process",
						"An error occured when trying to release the selected license.");
			}
			monitor.done();
		};

		try {
			// fork is true and cancelable is false, so the user cannot abort while the call
			// blocks.
			new ProgressMonitorDialog(parent.getShell()).run(true, false, op);
		} catch (InvocationTargetException | InterruptedException e1) {
			// InvocationTargetException wraps anything the runnable threw; it is only logged, with
			// no dialog.
			LicenseManagementUiActivator.log("An error occured when trying to release the selected license.", IStatus.ERROR, e1, false, false);
		}
	}

	private void acquireLicense(final ILicenseManager licenseManager,
			final AbstractLicenseFeature licenseFeature, final Control parent) {
		IRunnableWithProgress op = monitor -> {
			monitor.beginTask("Acquiring license "
					+ EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(licenseFeature) + "...", IProgressMonitor.UNKNOWN);
			// A failed acquire is only logged; unlike the other actions it opens no error dialog.
			if (!LmxStatus.LMX_SUCCESS.equals(licenseManager.acquire())) {
				String msg = "An error occured when trying to acquire the selected license.";
				LicenseManagementUiActivator.logErrorMessage(msg);
			}
			monitor.done();
		};
		try {
			new ProgressMonitorDialog(parent.getShell()).run(true, false, op);
		} catch (InvocationTargetException | InterruptedException e) {
			LicenseManagementUiActivator.log("An error occured when trying to acquire the selected license.", IStatus.ERROR, e, false, false);
		}
	}

	private BorrowingDialog createBorrowDialog(Control parent,
			LmxFeatureInfo featureInfo) {
		// The dialog starts from the feature's current borrow hours.
		return new BorrowingDialog(parent.getShell(), featureInfo
				.getActualBorrowHours());
	}

	private void borrowLicense(final AbstractLicenseFeature licenseFeature,
			final int hours, final Control parent) {
		IRunnableWithProgress op = monitor -> {
			monitor.beginTask("Borrowing license "
					+ EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(licenseFeature) + "...", IProgressMonitor.UNKNOWN);
			try {
				// The manager comes from the helper for the feature, not from the row as in
				// acquire and release.
				ILicenseManager manager = EclipseLicenseHelper.INSTANCE.getLicenseManager(licenseFeature);
				LmxStatus lmxStatus = manager.borrow(hours);
				// Only LMX_SINGLE_LOCK is reported; any other status returns without a message.
				handleLmxStatus(lmxStatus, manager, parent);

			} catch (LicenseException e) {
				handleLmxException(
						parent,
						e.getMessage(),
						"Error during borrow process",
						"An error occured when trying to borrow the selected license.");
			}
			monitor.done();

		};

		try {
			new ProgressMonitorDialog(parent.getShell()).run(true, false, op);
		} catch (InvocationTargetException | InterruptedException e1) {
			LicenseManagementUiActivator.log("An error occured when trying to borrow the selected license.", IStatus.ERROR, e1, false, false);
		}
	}

	private void handleLmxException(final Control parent, String errorMsg,
			String title, String detailedMsg) {
		// detailedMsg is logged and used as the dialog text, while errorMsg becomes the status
		// shown in the dialog's details.
		LicenseManagementUiActivator.logErrorMessage(detailedMsg);
		final IStatus status = new Status(Status.ERROR, LicenseManagementUiActivator.PLUGIN_ID,
				errorMsg);

		// Callers run on the progress worker thread, so the dialog is queued onto the UI thread
		// instead of opened directly.
		Display.getDefault().asyncExec(
				() -> ErrorDialog.openError(parent.getShell(), title, detailedMsg,
						status));
	}

	private void handleLmxStatus(LmxStatus lmxStatus,
			ILicenseManager manager, final Control parent) {
		// Statuses are compared by identity; on LMX_SINGLE_LOCK the error is reported and then
		// acquire is called again on the same manager.
		if (LmxStatus.LMX_SINGLE_LOCK == lmxStatus) {
			handleLmxException(
					parent,
					manager.getStatusMessage(),
					"Error during borrow process",
					"An error occurred while trying to borrow the selected license. A possible cause could be that no borrowable license is available.");
			manager.acquire();
		}
	}

	private MessageDialog createReturnDialog(Control parent) {
		// Uses the question icon, with the default button at index 0 ("OK").
		return new MessageDialog(parent.getShell(), "Return License", null,
				"When you return a borrowed license you can not use this feature in offline mode.\nDo you really want to early return your license?",
				MessageDialog.QUESTION_WITH_CANCEL, MSG_DIALOG_BUTTON_LABELS, 0);
	}

	private void returnLicense(final AbstractLicenseFeature licenseFeature,
			final Control parent) {
		IRunnableWithProgress op = monitor -> {
			monitor.beginTask("Un-borrowing license "
					+ EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(licenseFeature) + "...", IProgressMonitor.UNKNOWN);
			try {
				ILicenseManager manager = EclipseLicenseHelper.INSTANCE.getLicenseManager(licenseFeature);
				// The return value of unborrow is not inspected; only a LicenseException from the
				// lookup or the call opens the error dialog.
				manager.unborrow();
			} catch (LicenseException e1) {
				handleLmxException(
						parent,
						e1.getMessage(),
						"Error during return process",
						"An error occured when trying to return the selected license.");
				monitor.done();
			}

		};
		try {
			new ProgressMonitorDialog(parent.getShell()).run(true, false, op);
		} catch (InvocationTargetException | InterruptedException e1) {
			LicenseManagementUiActivator.log("An error occured when trying to return the selected license.", IStatus.ERROR, e1, false, false);
		}
	}

	private DeleteDialog createDeleteDialog(Control parent,
			LmxFeatureInfo featureInfo) {
		// A null featureInfo gives a null file, which isValid rejects, so the method returns null.
		File file = getLicenseFile(featureInfo);
		if (isValid(file)) {
			return new DeleteDialog(parent.getShell(), file);
		}
		return null;
	}

	private void deleteLicense(LmxFeatureInfo featureInfo,
			Set<ILicenseManager> managers) {
		File file = getLicenseFile(featureInfo);
		if (isValid(file)) {
			// Managers tied to the license are released before the file is removed.
			releaseLicenses(managers);
			if (!file.delete()) {
				// A failed delete is logged only, and the managers stay released.
				LicenseManagementUiActivator.logErrorMessage(String.format("Could not delete file \"%s\".", file.getName()));
			}
		} else {
			String error = String.format("Could not delete file \"%s\".",
					file.getName());
			LicenseManagementUiActivator.logErrorMessage(error);
		}
	}

	private File getLicenseFile(LmxFeatureInfo featureInfo) {
		// The path is taken as stored; a relative path resolves against the process working
		// directory.
		return featureInfo == null ? null : new File(featureInfo.getPath());
	}

	private boolean isValid(File file) {
		// Missing paths and directories both fail the check.
		return file != null && file.exists() && file.isFile();
	}

	private void releaseLicenses(Set<ILicenseManager> managers) {
		// The model's listener is off during the loop; finally turns it back on even if a release
		// throws.
		LicenseTableModel.getInstance().setListenerEnabled(false);
		try {
			for (ILicenseManager manager : managers) {
				// A failing manager is logged and the loop goes on to the rest.
				if (!LmxStatus.LMX_SUCCESS.equals(manager.release())) {
					LicenseManagementUiActivator
							.logErrorMessage(manager.getStatusMessage());
				}
			}
		} finally {
			LicenseTableModel.getInstance().setListenerEnabled(true);
		}
	}
}
