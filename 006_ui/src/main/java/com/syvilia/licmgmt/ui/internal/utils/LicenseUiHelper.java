/*
 * Runs two license jobs that each need a dialog: importing a license file and saving a diagnostic
 * report. importLicense copies the chosen file with LicenseUtils and, on success, hands the copied
 * path to EclipseLicenseHelper so the licenses are acquired again; on a copy error it shows the
 * error and acquires nothing. createDiagnosticFile asks for a target file and writes the text that
 * createDiagnosticReport builds. That text comes from system properties, the license service's
 * settings and, for each contributed feature, its license manager.
 */
package com.syvilia.licmgmt.ui.internal.utils;

import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxLicenseInfo;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.LicenseManager;
import com.syvilia.licmgmt.internal.utils.PathUtils;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.dialogs.ImportLicenseDialog;
import com.syvilia.licmgmt.utils.LicenseUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The license actions of the preference page and the invalid license dialog that need a dialog of their own.
 */
public final class LicenseUiHelper {

	private static final String IMPORT_TITLE = "Import License";
	private static final String DIAGNOSE_TITLE = "Create diagnose information";

	private LicenseUiHelper() {
	}

	/**
	 * Lets the user choose a license file and a folder, copies the file there and acquires the licenses again.
	 * 
	 * @return <code>true</code> if a license file was imported
	 */
	public static boolean importLicense(Shell shell) {
		ImportLicenseDialog dialog = new ImportLicenseDialog(shell);
		// Cancelling or closing the dialog copies nothing and returns false.
		if (dialog.open() != Window.OK) {
			return false;
		}
		// copyLicense reports a failure as a message string and success as null.
		String errorMessage = LicenseUtils.copyLicense(dialog.getLicensePath(), dialog.getTargetPath());
		if (errorMessage != null) {
			MessageDialog.openError(shell, IMPORT_TITLE, "The license file could not be imported: " + errorMessage);
			return false;
		}
		// The copy keeps the source file name, so its path is the target folder plus that name;
		// for example, x.lic copied into /opt/lic gives /opt/lic/x.lic, and that path is then
		// acquired.
		File copiedFile = new File(dialog.getTargetPath(), new File(dialog.getLicensePath()).getName());
		EclipseLicenseHelper.INSTANCE.acquireImportedLicenses(shell, copiedFile.getPath());
		return true;
	}

	/**
	 * Asks where to save a plain-text report about the license management and writes it there.
	 */
	public static void createDiagnosticFile(Shell shell) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText(DIAGNOSE_TITLE);
		dialog.setFileName("license-diagnosis.txt");
		// The save dialog asks before it replaces an existing file; open returns null when the
		// user cancels.
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null) {
			return;
		}
		try {
			// Files.writeString writes UTF-8 and creates the file or truncates an existing one.
			Files.writeString(Paths.get(path), createDiagnosticReport());
			MessageDialog.openInformation(shell, DIAGNOSE_TITLE, "The diagnose information was written to " + path);
		} catch (IOException e) {
			MessageDialog.openError(shell, DIAGNOSE_TITLE, "The diagnose information could not be written: " + e.getMessage());
		}
	}

	/**
	 * Package-private so tests can check the text without a file dialog. Each feature gets a block
	 * of its own. A LicenseException from one feature is written as an Error line, and the loop
	 * goes on with the next feature.
	 */
	static String createDiagnosticReport() {
		StringBuilder report = new StringBuilder("SYVILIA license management diagnose information\n\n");
		report.append("Date: ").append(new Date()).append('\n');
		report.append("OS: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
				.append(" (").append(System.getProperty("os.arch")).append(")\n");
		report.append("Java: ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vendor")).append(")\n");
		report.append("Installation: ").append(LicenseManager.getEclipsePath()).append('\n');
		report.append("User license folder: ").append(PathUtils.getUserHomePath()).append('\n');
		report.append("License server: ").append(ILicenseService.INSTANCE.getServerSettings()).append('\n');

		for (AbstractLicenseFeature feature : EclipseLicenseHelper.INSTANCE.getLicenseFeatures()) {
			report.append("\nFeature: ").append(feature.getLicenseFeatureId()).append(" (")
					.append(EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(feature)).append(")\n");
			report.append("Version: ").append(feature.getMinimalRequiredLicenseVersion()).append('\n');
			try {
				ILicenseManager licenseManager = EclipseLicenseHelper.INSTANCE.getLicenseManager(feature);
				report.append("Status: ").append(licenseManager.getLicenseStatus().text).append('\n');
				report.append("Status message: ").append(licenseManager.getStatusMessage()).append('\n');
				// The header and its values share one line. With no licenses this gives "Licenses
				// found: none"; otherwise each feature of each license follows on its own indented
				// line, and a final newline closes the block.
				report.append("Licenses found:");
				List<LmxLicenseInfo> licenseInfos = licenseManager.getLicenseInfos();
				for (LmxLicenseInfo licenseInfo : licenseInfos) {
					for (LmxFeatureInfo featureInfo : licenseInfo.getFeatures()) {
						report.append("\n  ").append(featureInfo.getFeatureName()).append(' ').append(featureInfo.getMajorVer())
								.append('.').append(featureInfo.getMinorVer()).append(", ").append(featureInfo.getLicenseType())
								.append(", ").append(featureInfo.getPath());
					}
				}
				report.append(licenseInfos.isEmpty() ? " none\n" : "\n");
			} catch (LicenseException e) {
				// The lines written before the exception stay in the report, so a feature can show
				// Status lines followed by Error.
				report.append("Error: ").append(e.getMessage()).append('\n');
			}
		}
		return report.toString();
	}
}
