/*
 * Lets the user edit the floating-license server host and port through two string field editors
 * backed by an instance-scope preference store under PREFERENCES_NODE. When the page is built, the
 * editors are filled from BasicLicenseManager's current server settings, and they are locked when
 * those settings are external. Modify listeners on both text fields set isContentChanged.
 * performOk saves only when that flag is set and the user confirms the restart dialog; it then
 * stores the values and passes new ServerSettings to BasicLicenseManager.
 */
package com.syvilia.licmgmt.ui.internal.preferences;

import com.syvilia.licmgmt.core.BasicLicenseManager;
import com.syvilia.licmgmt.internal.preferences.ILicensePreferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class FloatingLicensePreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage, ILicensePreferences {

	public static final String PREF_PAGE_ID = "com.syvilia.licmgmt.ui.preferences.page.floatinglicense";
	private static final String CONTEXT_HELP_ID = "com.syvilia.licmgmt.doc.contextLicenseConfiguration";
	private static final String PAGE_TITLE = "SYVILIA Licenses - License Server";
	private static final String PAGE_DESCRIPTION = "License server configuration:";
	private static final String CONFIRMATION_DIALOG_TITLE = "Restart required";
	private static final String CONFIRMATION_DIALOG_MSG = "You have changed the license server settings.\n"
			+ "In order to get the changes applied you have to restart the application!\n"
			+ "During this process, all licenses - also borrowed ones - will be returned and "
			+ "retrieved again from the new license server.\n\n" + "Are you sure that you want to change "
			+ "license server settings?";

	private StringFieldEditor serverAddressEditor;
	private StringFieldEditor serverPortEditor;

	private boolean isContentChanged = false;

	public FloatingLicensePreferencePage() {
		// GRID puts each field editor's label and text box into aligned columns.
		super(FieldEditorPreferencePage.GRID);
	}

	public void init(IWorkbench workbench) {
		setDescription(PAGE_DESCRIPTION);
	}

	@Override
	public void createControl(Composite parent) {
		// The help context goes on the parent before super.createControl builds the page inside
		// it.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
		super.createControl(parent);
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Loading stored values into the editors sets their text and fires the modify listeners,
		// so the flag is cleared here to keep a plain load from counting as a user edit.
		isContentChanged = false;
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, PREFERENCES_NODE);
	}

	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		// Settings that are available and external are read-only here: both editors are disabled,
		// and the Defaults and Apply buttons are removed.
		if ((BasicLicenseManager.getServerSettings() != BasicLicenseManager.ServerSettings.NOT_AVAILABLE)
				&& (BasicLicenseManager.getServerSettings().isExternal())) {
			serverAddressEditor.setEnabled(false, getFieldEditorParent());
			serverPortEditor.setEnabled(false, getFieldEditorParent());
			noDefaultAndApplyButton();
		}
		// The editors always show the live manager settings, replacing whatever
		// super.createContents loaded from the store. The flag is then reset because
		// setStringValue also fires the modify listeners.
		serverAddressEditor.setStringValue(BasicLicenseManager.getServerSettings().getHost());
		serverPortEditor.setStringValue(BasicLicenseManager.getServerSettings().getPort());
		isContentChanged = false;
		return control;
	}

	@Override
	protected void createFieldEditors() {
		setTitle(PAGE_TITLE);
		serverAddressEditor = new StringFieldEditor(PREF_KEY_FLOATING_LICENSE_SERVER_ADDRESS, "Server Address: ",
				getFieldEditorParent());
		addField(serverAddressEditor);

		serverPortEditor = new StringFieldEditor(PREF_KEY_FLOATING_LICENSE_SERVER_PORT, "Server Port: ",
				getFieldEditorParent());
		addField(serverPortEditor);

		// Listeners are attached only after the editors exist; each text control is fetched with
		// the same parent it was created in.
		serverAddressEditor.getTextControl(getFieldEditorParent()).addModifyListener(new SimpleContentChangeListener());
		serverPortEditor.getTextControl(getFieldEditorParent()).addModifyListener(new SimpleContentChangeListener());
	}

	@Override
	public boolean performOk() {
		// With no edits, nothing is written to the store or the manager, and the page just closes.
		if (isContentChanged) {
			MessageDialog dialog = new MessageDialog(getShell(), CONFIRMATION_DIALOG_TITLE, null,
					CONFIRMATION_DIALOG_MSG, MessageDialog.QUESTION_WITH_CANCEL, new String[] { "OK", "Cancel" }, 0);

			// Index 0 is the "OK" button, so Cancel or closing the dialog gives a different code,
			// and returning false keeps the page open.
			int returnCode = dialog.open();
			if (returnCode == 0) {
				// The values are stored in the preference store first, and the flag is cleared
				// before the manager gets the new settings.
				super.performOk();
				isContentChanged = false;
				updateServerSettings();
				return true;
			}
			return false;
		}
		return true;
	}

	private void updateServerSettings() {
		// The host and port are passed as the raw editor text, and the port is not checked as a
		// number here.
		BasicLicenseManager.ServerSettings serverSettings = new BasicLicenseManager.ServerSettings(
				serverAddressEditor.getStringValue(), serverPortEditor.getStringValue(), false);
		BasicLicenseManager.setServerSettings(serverSettings);
	}

	private class SimpleContentChangeListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			// Any text change sets the flag, whether typed by the user or set by code.
			isContentChanged = true;
		}
	}
}
