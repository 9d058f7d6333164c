/*
 * Lets the user pick a license file and a target directory, either the user home path or, if one
 * exists, the application path. The OK button is enabled only while the chosen file exists. On OK
 * the dialog refuses a file already sitting in the target directory and asks before replacing a
 * file of the same name there. Callers read getLicensePath and getTargetPath after it closes; the
 * dialog copies nothing itself.
 */
package com.syvilia.licmgmt.ui.internal.dialogs;

import com.syvilia.licmgmt.LicenseManager;
import com.syvilia.licmgmt.internal.utils.PathUtils;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportLicenseDialog extends Dialog {

	/**
	 * Combo entries carry these prefixes, and getTargetPath maps a selected entry back to the bare
	 * path by comparing against these exact strings.
	 */
	private static final String USER_HOME_PATH = "User home path: "
			+ PathUtils.getUserHomePath();
	private static final String APPLICATION_PATH = "Application path: "
			+ LicenseManager.getEclipsePath();
	private static final String[] MSG_DIALOG_BUTTON_LABELS = { "OK",
			"Cancel" };
	private static final String MSG_DIALOG_OVERWRITE_MESSAGE = "File \"%s\" already exists in target folder.%n%nOverwrite?";
	private static final String MSG_DIALOG_ALREADY_LOADED = "File \"%s\" is already located in target folder.";

	private Combo comboTargetPath;
	private Text textLicensePath;
	private String licensePath = "";
	private String targetPath = "";

	public ImportLicenseDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createContents(Composite parent) {
		// The OK button is created during super.createContents, so validatePaths must run after
		// it; called earlier, getButton would return null and OK would stay enabled.
		Control control = super.createContents(parent);
		validatePaths();
		return control;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);

		Label labelLicensePath = new Label(composite, SWT.NONE);
		labelLicensePath.setText("License file:");
		labelLicensePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, true, 1, 1));

		textLicensePath = new Text(composite, SWT.BORDER);
		textLicensePath.setEditable(false);
		textLicensePath.setText("none selected");
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, true,
				1, 1);
		layoutData.minimumWidth = 500;
		textLicensePath.setLayoutData(layoutData);

		Button importButton = new Button(composite, SWT.PUSH);
		importButton.setText("Select");

		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(parent.getShell(),
						SWT.OPEN);
				fileDialog.setFilterExtensions(new String[] { "*.*", "*.lic" });
				// Index 1 preselects the "*.lic" filter.
				fileDialog.setFilterIndex(1);
				fileDialog.setText("Select license file");
				String open = fileDialog.open();
				// A cancelled file dialog returns null, so the previous selection is kept.
				if (open != null) {
					textLicensePath.setText(open);
					licensePath = open;
				}
				validatePaths();
			}
		};

		Label labelTargetPath = new Label(composite, SWT.NONE);
		labelTargetPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true));
		labelTargetPath.setText("Target path:");

		// Read-only, so targetPath can only ever hold one of the two prefixed entries.
		comboTargetPath = new Combo(composite, SWT.READ_ONLY);
		comboTargetPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 2, 1));

		comboTargetPath.add(USER_HOME_PATH);
		String appPath = LicenseManager.getEclipsePath();
		// The application entry is only offered when an application path exists.
		if (appPath != null) {
			comboTargetPath.add(APPLICATION_PATH);
		}

		comboTargetPath.select(0);
		targetPath = comboTargetPath.getItem(comboTargetPath
				.getSelectionIndex());
		comboTargetPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				targetPath = comboTargetPath.getItem(comboTargetPath
						.getSelectionIndex());
			}
		});

		importButton.addSelectionListener(selectionListener);

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Import License");
	}

	/**
	 * For example, a selection of "User home path: " followed by the home path returns just the
	 * home path; anything else is returned unchanged.
	 */
	public String getTargetPath() {
		if (this.targetPath.equals(APPLICATION_PATH)) {
			return LicenseManager.getEclipsePath();
		} else if (this.targetPath.equals(USER_HOME_PATH)) {
			return PathUtils.getUserHomePath();
		}

		return this.targetPath;
	}

	public String getLicensePath() {
		return this.licensePath;

	}

	/**
	 * Until a file is chosen licensePath is empty, no such file exists, and OK stays disabled; the
	 * button is null before the button bar is built.
	 */
	protected void validatePaths() {
		Button button = getButton(OK);
		if (button != null) {
			button.setEnabled(false);

			File file = new File(getLicensePath());
			if (file.exists()) {
				button.setEnabled(true);
			}
		}
	}

	@Override
	protected void okPressed() {

		File file = new File(getLicensePath());
		File targetDir = new File(getTargetPath());

		// Compares the file's parent directory with the target's absolute path as strings, so the
		// file is reported as already loaded only when both name the same directory in the same
		// form.
		if (file.getParent().equals(targetDir.getAbsolutePath())) {
			// if user is trying to import a license that is already there, just
			// show a message and do nothing

			final String msg = String.format(MSG_DIALOG_ALREADY_LOADED,
					file.getName());

			MessageDialog.openInformation(getShell(), "File already loaded",
					msg);
			return;
		}

		if (isFileExisting(file, targetDir)) { // if in target directory
			// ask whether the file should be overwritten

			final String msg = String.format(MSG_DIALOG_OVERWRITE_MESSAGE,
					file.getName());

			// Cancel, index 1, is the default button; any result but 0 leaves this dialog open
			// without closing it.
			MessageDialog dialog = new MessageDialog(getShell(),
					"Confirm Overwrite", null, msg,
					MessageDialog.QUESTION_WITH_CANCEL, MSG_DIALOG_BUTTON_LABELS, 1);
			if (dialog.open() != 0) {
				return;
			}
		}

		super.okPressed();
	}

	/**
	 * Matches by file name only; it returns false unless the source is an existing file and the
	 * target an existing directory.
	 */
	protected boolean isFileExisting(File file, File targetDir) {

		if (file.isFile() && file.exists() && targetDir.isDirectory()
				&& targetDir.exists()) {
			for (File child : targetDir.listFiles()) {

				if (file.getName().equals(child.getName())) {
					return true;
				}
			}
		} // else return false below
		return false;
	}
}
