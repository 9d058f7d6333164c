/*
 * Exercises the license UI without a workbench, on the platform of UiTestPlatform, which
 * @BeforeAll starts once for the whole class in a temporary folder. Tests open dialogs without
 * blocking, drive them by firing SWT events on the widgets they find, and read what is shown
 * through shellTexts. All tests share one platform, its preferences and its license managers.
 * After each test, the test's shell is disposed, pop-ups are closed, and the event loop runs until
 * no visible shell is left, so pop-ups of one test do not reach the next.
 */
package com.syvilia.licmgmt.ui.internal.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.internal.events.LicenseErrorEvent;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.dialogs.BorrowingDialog;
import com.syvilia.licmgmt.ui.internal.dialogs.DeleteDialog;
import com.syvilia.licmgmt.ui.internal.dialogs.HandleInvalidLicenseDialog;
import com.syvilia.licmgmt.ui.internal.dialogs.ImportLicenseDialog;
import com.syvilia.licmgmt.ui.internal.dialogs.InvalidLicenseActionHandler;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.AbstractInvalidLicenseAction;
import com.syvilia.licmgmt.ui.internal.model.LicenseTableModel;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;
import com.syvilia.licmgmt.ui.internal.preferences.NotificationSelectionListener;
import com.syvilia.licmgmt.ui.internal.preferences.providers.FeatureLabelProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.LicenseDetailsContentProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.LicenseViewerComparator;
import com.syvilia.licmgmt.ui.internal.preferences.providers.ProductLabelProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.StatusLabelProvider;
import com.syvilia.licmgmt.ui.UiTestPlatform;
import com.syvilia.licmgmt.ui.internal.startup.LicenseChecker;
import com.syvilia.licmgmt.ui.notification.NotificationService;
import com.xformation.lmx.LmxStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/** The UI's jobs, as far as they run without a workbench. */
class UiJobsTest {

	@TempDir
	static Path folder;
	static Display display;
	/**
	 * Set by a test that needs a parent shell and disposed after that test.
	 */
	Shell shell;

	@BeforeAll
	static void start() throws Exception {
		display = UiTestPlatform.start(folder);
	}

	@AfterEach
	void close() {
		if (shell != null) {
			shell.dispose();
		}
		NotificationService.stopIndication();
		// Runs the event loop for up to five seconds until no visible shell remains; the result is
		// not checked.
		UiTestPlatform.waitUntil(display, () -> shellTexts().isEmpty());
	}

	static List<String> shellTexts() {
		// One string per visible shell; disposed shells and shells never opened, such as a bare
		// test shell, are left out.
		return Arrays.stream(display.getShells()).filter(s -> !s.isDisposed() && s.isVisible())
				.map(UiJobsTest::texts).collect(Collectors.toList());
	}

	/** All texts of a control and its children. */
	static String texts(Control control) {
		StringBuilder texts = new StringBuilder();
		// Only Label and Link texts are collected, each followed by a newline; any other
		// Composite, a Shell included, adds only its children's texts, and other controls add
		// nothing.
		if (control instanceof Label) {
			texts.append(((Label) control).getText()).append('\n');
		} else if (control instanceof org.eclipse.swt.widgets.Link) {
			texts.append(((org.eclipse.swt.widgets.Link) control).getText()).append('\n');
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				texts.append(texts(child));
			}
		}
		return texts.toString();
	}

	/**
	 * A depth-first search that returns the first control of the type, the given control included,
	 * or null when none matches.
	 */
	static <T extends Control> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private LicenseManager manager() throws Exception {
		// Looks up the example feature at version 1.0; the cast assumes the service's own manager
		// class.
		return (LicenseManager) ILicenseService.INSTANCE.getLicenseManager(UiTestPlatform.FEATURE_ID, "1.0");
	}

	@Test
	void tableRowsPerContributedFeatureSortedByColumn() throws Exception {
		// Two features are contributed but one row is expected, the row whose feature name is
		// Editor.
		LicenseTableModel.getInstance().updateModel(null);
		assertEquals(1, LicenseTableModel.getInstance().getModel().size());
		TableItemData row = LicenseTableModel.getInstance().getModel().iterator().next();
		// Maps a feature id to whether it is enabled; each label provider takes this map.
		Map<String, Boolean> enabled = Map.of(UiTestPlatform.FEATURE_ID, true);
		assertEquals("itemis Example", new ProductLabelProvider(enabled).getText(row));
		assertEquals("Editor", new FeatureLabelProvider(enabled).getText(row));
		assertEquals("Missing", new StatusLabelProvider(enabled).getText(row));

		// A second row that differs only in its feature name, so the Feature column decides:
		// "Debugger" sorts before "Editor", giving a negative result one way and a positive one
		// the other way.
		TableItemData other = new TableItemData(new UiTestPlatform.ExampleFeature() {
			@Override
			public String getFeatureName() {
				return "Debugger";
			}
		}, row.getLicenseManager());
		LicenseViewerComparator byFeature = new LicenseViewerComparator(new FeatureLabelProvider(enabled));
		assertTrue(byFeature.compare(null, other, row) < 0);
		assertTrue(byFeature.compare(null, row, other) > 0);

		// a row of an unrecognized license, without a contributed feature
		TableItemData unrecognized = new TableItemData(null, row.getLicenseManager());
		// A row without a feature shows question marks in red in the product column.
		ProductLabelProvider product = new ProductLabelProvider(new HashMap<>(enabled));
		assertEquals("???", product.getText(unrecognized));
		assertEquals(display.getSystemColor(SWT.COLOR_RED), product.getForeground(unrecognized));

		// a selection before the mouse was over the table toggles no notification
		shell = new Shell(display);
		TableViewer viewer = new TableViewer(shell);
		Map<String, Boolean> notifications = new HashMap<>(enabled);
		// Column 4 with a selection made before any mouse-over; the map is compared afterwards to
		// show that the entry kept its value.
		new NotificationSelectionListener(viewer, 4, notifications)
				.selectionChanged(new SelectionChangedEvent(viewer, new StructuredSelection(row)));
		assertEquals(Map.of(UiTestPlatform.FEATURE_ID, true), notifications);
	}

	@Test
	void borrowingDialogAcceptsHoursWithinTheMaximumOnly() {
		shell = new Shell(display);
		// 48 is the maximum in hours; 10 hours lies within it, while a date a year ahead lies far
		// beyond it and brings up the range message.
		BorrowingDialog dialog = new BorrowingDialog(shell, 48);
		// With blocking off, open returns at once, so the test can drive the dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Spinner hours = find(dialog.getShell(), Spinner.class);
		hours.setSelection(10);
		// Setting a selection in code fires no Modify event, so the test sends one.
		hours.notifyListeners(SWT.Modify, null);
		assertEquals(10, dialog.getSelectedBorrowHours());
		assertTrue(texts(dialog.getShell()).contains("License will be borrowed until"));

		DateTime endDate = find(dialog.getShell(), DateTime.class);
		// Changing the date in code fires no Selection event, so the next line sends one.
		endDate.setDate(endDate.getYear() + 1, endDate.getMonth(), 1);
		endDate.notifyListeners(SWT.Selection, null);
		assertTrue(texts(dialog.getShell()).contains("Please insert a date between"));
		dialog.close();
	}

	@Test
	void importDialogOverwritesAnExistingFileOnlyOnOk() throws Exception {
		// The target already holds a file of the same name with other content, so pressing OK
		// raises the overwrite question.
		Path license = Files.writeString(folder.resolve("import.lic"), "FEATURE X\n");
		Path target = Files.createDirectories(folder.resolve("target"));
		Files.writeString(target.resolve("import.lic"), "FEATURE OLD\n");
		shell = new Shell(display);
		ImportLicenseDialog dialog = new ImportLicenseDialog(shell) {
			@Override
			public String getLicensePath() {
				return license.toString();
			}

			@Override
			public String getTargetPath() {
				return target.toString();
			}
		};
		dialog.setBlockOnOpen(false);
		dialog.open();
		Button ok = dialog.getShell().getDefaultButton();

		// the overwrite question closed with Escape or the close button
		display.asyncExec(() -> confirmOverwrite().close());
		ok.notifyListeners(SWT.Selection, null);
		assertTrue(dialog.getShell() != null, "the import went on without the user's consent");
		// The first Button found in the question is taken as the one that confirms.
		display.asyncExec(() -> find(confirmOverwrite(), Button.class).notifyListeners(SWT.Selection, null));
		ok.notifyListeners(SWT.Selection, null);
		assertEquals(Window.OK, dialog.getReturnCode());
	}

	static Shell confirmOverwrite() {
		// Found by its title; get throws when the question was not opened.
		return Arrays.stream(display.getShells()).filter(s -> "Confirm Overwrite".equals(s.getText())).findFirst().get();
	}

	@Test
	void deleteDialogAndDetailsOfAMissingLicense() throws Exception {
		shell = new Shell(display);
		// A license file that does not exist relates to no license manager.
		DeleteDialog delete = new DeleteDialog(shell, new File(folder.toFile(), "product.lic"));
		assertTrue(delete.getRelatedLicenseManagers().isEmpty());

		// Acquiring with no license file gives a status starting with "Feature not found", and the
		// details hold no license type.
		manager().acquire();
		TableItemData item = new TableItemData(new UiTestPlatform.ExampleFeature(), manager());
		// The content provider returns map entries; they are collected into a map keyed by row
		// label.
		Map<?, ?> details = Arrays.stream(new LicenseDetailsContentProvider().getElements(item))
				.map(e -> (Map.Entry<?, ?>) e).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		assertTrue(details.get("Status").toString().startsWith("Feature not found"));
		assertEquals("1.0", details.get("Product Version"));
		assertFalse(details.containsKey("License Type"));
	}

	@Test
	void invalidLicenseDialogOffersActionsByStatus() throws Exception {
		LicenseManager manager = manager();
		manager.acquire();
		// With no license, acquire ends in LMX_FEATURE_NOT_FOUND, and the handler offers buying
		// first and importing second.
		assertEquals(LmxStatus.LMX_FEATURE_NOT_FOUND, manager.getLmxStatus());
		assertEquals("No license could be found", InvalidLicenseActionHandler.getErrorMessage(manager));
		List<String> actions = new InvalidLicenseActionHandler().getInvalidLicenseActions(manager).stream()
				.map(AbstractInvalidLicenseAction::getActionText).collect(Collectors.toList());
		assertEquals("Buy a license at the website.", actions.get(0));
		assertEquals("Import a license.", actions.get(1));

		shell = new Shell(display);
		HandleInvalidLicenseDialog dialog = new HandleInvalidLicenseDialog(shell, manager);
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertTrue(texts(dialog.getShell()).contains("No license could be found"), texts(dialog.getShell()));
		dialog.close();

		// Disabling the feature makes acquire return LMX_VENDOR_DENY. The first action then
		// offered re-enables the feature, after which the status is back to not found; the offered
		// texts are printed if this fails.
		AbstractInvalidLicenseAction disable = new InvalidLicenseActionHandler().getInvalidLicenseActions(manager)
				.stream().filter(a -> a.getActionText().startsWith("Disable")).findFirst().get();
		disable.run(shell);
		assertFalse(LicensePreferences.isLicenseEnabled(UiTestPlatform.FEATURE_ID));
		assertEquals(LmxStatus.LMX_VENDOR_DENY, manager.acquire());
		List<String> enableActions = new InvalidLicenseActionHandler().getInvalidLicenseActions(manager).stream()
				.map(AbstractInvalidLicenseAction::getActionText).collect(Collectors.toList());
		new InvalidLicenseActionHandler().getInvalidLicenseActions(manager).iterator().next().run(shell);
		assertTrue(LicensePreferences.isLicenseEnabled(UiTestPlatform.FEATURE_ID), enableActions.toString());
		assertEquals(LmxStatus.LMX_FEATURE_NOT_FOUND, manager.getLmxStatus());
	}

	@Test
	void startupCheckReportsMissingLicensesOfOlderFeatures() {
		// The startup check shows its pop-up asynchronously, so the event loop runs until the text
		// naming the older feature appears.
		new LicenseChecker().earlyStartup();
		assertTrue(UiTestPlatform.waitUntil(display, () -> shellTexts().stream()
				.anyMatch(t -> t.contains("No license file for \"Example Export\" found."))), shellTexts().toString());
		NotificationService.stopIndication();
		assertTrue(UiTestPlatform.waitUntil(display, () -> shellTexts().isEmpty()));

		LicensePreferences.setLicenseNotification(UiTestPlatform.OLDER_FEATURE_ID, false);
		new LicenseChecker().earlyStartup();
		// With the older feature's notifications off, no pop-up comes, so this wait uses up its
		// five seconds and the list stays empty.
		UiTestPlatform.waitUntil(display, () -> !shellTexts().isEmpty());
		assertTrue(shellTexts().isEmpty());
		LicensePreferences.setLicenseNotification(UiTestPlatform.OLDER_FEATURE_ID, true);
	}

	@Test
	void errorEventsOfFeaturesWithNotificationsArePoppedUp() throws Exception {
		// the UI bundle stopped and started again while the licence service runs
		BundleContext context = LicenseManagementUiActivator.getDefault().getBundle().getBundleContext();
		// After the activator restarts, error events must still reach the pop-ups, and the check
		// below for exactly one shell would catch a second pop-up of the same event.
		LicenseManagementUiActivator.getDefault().stop(context);
		new LicenseManagementUiActivator().start(context);
		LicenseService service = (LicenseService) ILicenseService.INSTANCE;
		// The event of a feature with notifications off must not pop up, while the failed acquire
		// of the example feature must.
		LicensePreferences.setLicenseNotification("QUIET_FEATURE", false);
		service.postEvent(LicenseErrorEvent.createForFailedCheckout(
				(LicenseManager) service.getLicenseManager("QUIET_FEATURE", "1.0")));
		manager().acquire();
		assertTrue(UiTestPlatform.waitUntil(display, () -> !shellTexts().isEmpty()));
		// Drains the pending events so that any further pop-up is open before the count is
		// checked.
		while (display.readAndDispatch()) {
		}
		assertEquals(1, shellTexts().size());
		assertTrue(shellTexts().get(0).contains("License problem with feature 'EXAMPLE_EDITOR'"), shellTexts().toString());

		// the link opens the preference page, which needs a workbench; a click elsewhere closes the pop-up
		Shell popup = Arrays.stream(display.getShells()).filter(Shell::isVisible).findFirst().get();
		// A MouseDown on the pop-up shell closes it without following the link.
		popup.notifyListeners(SWT.MouseDown, null);
		assertTrue(popup.isDisposed());
	}

	@Test
	void diagnosticReportListsEachFeature() throws Exception {
		// Called directly since it is package-private; with no license for the example feature,
		// the report shows status Missing and no licenses found.
		String report = LicenseUiHelper.createDiagnosticReport();
		assertTrue(report.contains("Java: " + System.getProperty("java.version")), report);
		assertTrue(report.contains("Feature: EXAMPLE_EDITOR (itemis Example Editor)"), report);
		assertTrue(report.contains("Status: Missing"), report);
		assertTrue(report.contains("Licenses found: none"), report);
		assertEquals(UiTestPlatform.FEATURE_ID, EclipseLicenseHelper.INSTANCE.getLicenseFeature(UiTestPlatform.FEATURE_ID).getLicenseFeatureId());
	}
}
