/*
 * Preference page that pairs an inherited license table field editor with a hand-built license
 * server group (an enable check box plus address and port fields), and saves the server settings
 * to the license preferences on OK. The workbench calls init first, which caches the service's
 * current server settings. createContents then builds the server group from that cache and the
 * saved preference, and createFieldEditors adds the table editor beneath it. Check box changes,
 * text edits and field editor value events all go through updateButtons, which re-reads isValid,
 * so checkValues decides whether Apply and OK are enabled. When the settings are external, the
 * group is locked and performOk does not write them.
 */
package com.syvilia.licmgmt.ui.internal.preferences;

import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.ServerSettings;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.internal.LicenseSettings;
import com.syvilia.licmgmt.internal.preferences.ILicensePreferences;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.internal.model.LicenseTableModel;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Preference page to control the license configuration.
 */
public class LicensePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage,
		ILicensePreferences {

	/**
	 * The unique ID of this preference page.
	 */
	public static final String PREF_PAGE_ID = "com.syvilia.licmgmt.ui.preferences.page";

	/**
	 * Message used to instruct the user to re-start the application if a value
	 * changed the setting restart required was changed.
	 */
	private static final String RESTART_REQUIRED_MESSAGE = "Please restart the application to apply your changes.";

	/**
	 * Shown by checkValues when the port text does not parse as an int or lies outside 1024 to
	 * 65535 inclusive, e.g. 80 or 70000.
	 */
	private static final String INVALID_SERVER_PORT_NUMBER_MESSAGE = "The port number must be a number value between 1024 and 65535.";

	/**
	 * Shown by checkValues when the address is empty or only whitespace while the server check box
	 * is selected.
	 */
	private static final String EMPTY_SERVER_ADDRESS_MESSAGE = "The server address must not be empty. Please enter a valid name.";

	/**
	 * Set as the tool tip on the parent, the server composite and the group when the server
	 * settings are external.
	 */
	private static final String EXTERNAL_SERVER_CONFIGURATION_MESSAGE = "The configuration data of the license server were defined outside the application and cannot be changed here.";

	/**
	 * Central ID to lookup the context help.
	 */
	private static final String CONTEXT_HELP_ID = "com.syvilia.licmgmt.doc.contextLicenseConfiguration";

	/**
	 * Created in createFieldEditors; performOk asks it whether any license enable state changed.
	 */
	private LicenseTableFieldEditor licenseTableEditor;

	/**
	 * Gates validation: checkValues only checks address and port while this box is selected.
	 */
	private Button enableLicenseServerSettings;

	private Group licenseServerGroup;

	private Label serverAddressLabel;

	private Label serverPortLabel;

	private Text serverAddressText;

	private Text serverPortText;

	/**
	 * Filled by init and read by createLicenseServerGroup and performOk, so init must run before
	 * the page contents are created.
	 */
	private ServerSettings currentServerSettings;

	@Override
	protected Control createContents(final Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
		// The server group is built on the page parent, and the returned one-column composite
		// becomes the parent of the inherited field editor area, so the table editor lands below
		// the group.
		final Composite composite = createLicenseServerGroup(parent);
		return super.createContents(composite);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	@Override
	protected void createFieldEditors() {
		licenseTableEditor = new LicenseTableFieldEditor(getFieldEditorParent());
		addField(licenseTableEditor);
		// Shows the restart warning at once if the license settings already report that changed
		// settings need a restart.
		setRestartMessageIfSettingsChanged();
		// Refreshes Apply and the container buttons so they match the validity of the initial
		// values.
		updateButtons();
		getFieldEditorParent().pack(true);
	}

	private Composite createLicenseServerGroup(final Composite parent) {
		enableLicenseServerSettings = new Button(parent, SWT.CHECK);
		enableLicenseServerSettings.setText("Enable license server");
		// Toggling enables or disables the inputs and re-validates before the buttons are
		// refreshed.
		enableLicenseServerSettings.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateServerSettingsGroup(enableLicenseServerSettings.getSelection());
				updateButtons();
			}
		});
		// Saved preference value; it fills the fields unless the settings are external, in which
		// case the service's current settings are shown instead.
		ServerSettings savedLicServer = LicensePreferences.getLicenseServer();
		enableLicenseServerSettings.setSelection(savedLicServer.isEnabled());

		// Composite with a GridLayout holding the server settings group.
		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;

		// Reset margins.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		licenseServerGroup = new Group(composite, SWT.NONE);

		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;
		groupLayout.marginWidth = 6;
		groupLayout.marginHeight = 6;

		licenseServerGroup.setLayout(groupLayout);
		GridData groupLayoutData = new GridData();
		groupLayoutData.horizontalAlignment = GridData.FILL;
		groupLayoutData.grabExcessHorizontalSpace = true;
		licenseServerGroup.setLayoutData(groupLayoutData);

		GridData serverTextLayoutData = new GridData();
		serverTextLayoutData.horizontalAlignment = GridData.FILL;
		serverTextLayoutData.grabExcessHorizontalSpace = true;

		serverAddressLabel = new Label(licenseServerGroup, SWT.NONE);
		serverAddressLabel.setText("Server Address (URL):");
		serverAddressText = new Text(licenseServerGroup, SWT.SINGLE | SWT.BORDER);
		serverAddressText.setLayoutData(serverTextLayoutData);

		serverPortLabel = new Label(licenseServerGroup, SWT.NONE);
		serverPortLabel.setText("Port:");
		serverPortText = new Text(licenseServerGroup, SWT.SINGLE | SWT.BORDER);
		serverPortText.setLayoutData(serverTextLayoutData);
		// External configuration: the check box is forced on and locked, the fields come from the
		// service settings, and no modify listeners are added, so edits there never trigger
		// updateButtons.
		if (currentServerSettings.isExternal()) {
			enableLicenseServerSettings.setSelection(true);
			enableLicenseServerSettings.setEnabled(false);

			// A null host or port becomes empty text, since SWT Text.setText rejects null.
			serverAddressText.setText(currentServerSettings.getHost() == null ? "" : currentServerSettings.getHost());
			serverPortText.setText(currentServerSettings.getPort() == null ? "" : currentServerSettings.getPort());

			parent.setToolTipText(EXTERNAL_SERVER_CONFIGURATION_MESSAGE);
			composite.setToolTipText(EXTERNAL_SERVER_CONFIGURATION_MESSAGE);
			licenseServerGroup.setToolTipText(EXTERNAL_SERVER_CONFIGURATION_MESSAGE);
		} else {
			serverAddressText.setText(savedLicServer.getHost() == null ? "" : savedLicServer.getHost());
			serverAddressText.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					updateButtons();
				}
			});
			serverPortText.setText(savedLicServer.getPort() == null ? "" : savedLicServer.getPort());
			serverPortText.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					updateButtons();
				}
			});
		}

		// For external settings this passes false, so the group stays disabled although the check
		// box shows selected; checkValues still validates because it reads only the check box.
		updateServerSettingsGroup(savedLicServer.isEnabled() && (!currentServerSettings.isExternal()));

		return composite;
	}

	/**
	 * Enables or disables both labels, both text fields and the group together, then re-validates,
	 * because turning the box on can expose an invalid port or address.
	 */
	private void updateServerSettingsGroup(boolean isEnabled) {
		licenseServerGroup.setEnabled(isEnabled);
		serverAddressText.setEnabled(isEnabled);
		serverPortText.setEnabled(isEnabled);
		serverAddressLabel.setEnabled(isEnabled);
		serverPortLabel.setEnabled(isEnabled);
		checkValues();
	}

	private void updateButtons() {
		updateApplyButton();
		// Both updateApplyButton and the container read isValid, which calls checkValues again, so
		// every refresh re-validates.
		getContainer().updateButtons();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#doGetPreferenceStore()
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// Store the preferences in the eclipse instance scope.
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.syvilia.licmgmt.eclipse");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Cached once per page; performDefaults fetches its own copy instead of using this field.
		currentServerSettings = ILicenseService.INSTANCE.getServerSettings();
	}

	/**
	 * Sets the values of the server settings group controls to the default
	 * values.
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Defaults go into the controls only for non-external settings; in both cases super still
		// resets the table editor.
		ServerSettings currentServerSettings = ILicenseService.INSTANCE.getServerSettings();
		if (!currentServerSettings.isExternal()) {
			ServerSettings defaultLicenseServer = LicensePreferences.getLicenseServerDefault();
			enableLicenseServerSettings.setSelection(defaultLicenseServer.isEnabled());
			serverAddressText.setText(defaultLicenseServer.getHost());
			serverPortText.setText(defaultLicenseServer.getPort());
			updateServerSettingsGroup(defaultLicenseServer.isEnabled());
		}
		super.performDefaults();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		// Only value changes from field editors refresh the buttons; other properties are ignored.
		if (event.getProperty().equals(FieldEditor.VALUE)) {
			updateButtons();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#isValid()
	 */
	@Override
	public boolean isValid() {
		// Recomputed on every call rather than cached; the call also sets the error message and
		// setValid as side effects.
		return checkValues();
	}

	private boolean hasChangedValues() {
		// XOR is true when the check box differs from the saved enabled flag. Address and port are
		// compared after trimming, so surrounding spaces alone do not count as a change.
		boolean changed = enableLicenseServerSettings.getSelection() ^ LicensePreferences.getLicenseServer().isEnabled();
		changed |= !serverAddressText.getText().trim().equals(LicensePreferences.getLicenseServer().getHost());
		changed |= !serverPortText.getText().trim().equals(LicensePreferences.getLicenseServer().getPort());
		// Table enable-state edits also count, so they too cause a save and a model update.
		changed |= licenseTableEditor.hasChangedEnableStates();
		return changed;
	}

	private boolean checkValues() {
		// Starts valid, so an unselected server box always yields a valid page.
		boolean valid = true;

		setErrorMessage(null);
		// Null until createLicenseServerGroup has run; if called earlier the page counts as valid.
		if (enableLicenseServerSettings != null) {
			if (enableLicenseServerSettings.getSelection()) {
				StringBuilder errorMessage = new StringBuilder();
				try {
					// Example: " 8080 " trims to 8080 and passes; "80" fails the range check, and
					// "abc" throws and gets the same message.
					int port = Integer.parseInt(serverPortText.getText().trim());
					if (port < 1024 || port > 65535) {
						errorMessage.append(INVALID_SERVER_PORT_NUMBER_MESSAGE).append(" ");
						valid = false;
					}
				} catch (NumberFormatException nfe) {
					errorMessage.append(INVALID_SERVER_PORT_NUMBER_MESSAGE).append(" ");
					valid = false;
				}
				String serverAddress = serverAddressText.getText();
				if (serverAddress == null || serverAddress.trim().isEmpty()) {
					errorMessage.append(EMPTY_SERVER_ADDRESS_MESSAGE).append(" ");
					valid = false;
				}
				// Both messages can appear together in one line, each followed by a space.
				if (!valid) {
					setErrorMessage(errorMessage.toString());
				}
			}
		}
		setValid(valid);
		return valid;
	}

	@Override
	public void dispose() {
		// Clears the shared table model singleton before the inherited disposal runs.
		LicenseTableModel.getInstance().clearModel();
		super.dispose();
	}

	@Override
	public boolean performOk() {
		// Computed before anything is saved, because saving makes the stored values equal to the
		// fields.
		boolean updateModelRequired = hasChangedValues();

		if (isValid() && updateModelRequired) {
			final String serverAddress = serverAddressText.getText().trim();
			final String serverPort = serverPortText.getText().trim();
			final boolean isServerEnabled = enableLicenseServerSettings.getSelection();

			// Captured before saving, so the dialog only appears when this save is what made a
			// restart necessary.
			boolean wasRestartRequiredForChangedSettings = isRestartRequiredForChangedSettings();
			if (!currentServerSettings.isExternal()) {
				// Host and port are joined with a percent sign into one string for
				// ServerSettings.createFrom, e.g. host "server" and port "27000" give
				// "server%27000".
				LicensePreferences.setLicenseServer(ServerSettings.createFrom(
						new StringBuilder(serverAddress).append("%").append(serverPort).toString(), isServerEnabled, false));
			}

			// Stores the field editor values, i.e. the license table enable states.
			super.performOk();

			setRestartMessageIfSettingsChanged();

			if (!wasRestartRequiredForChangedSettings && isRestartRequiredForChangedSettings()) {
				String[] buttonLabels = { "Restart now", "Restart later" };
				MessageDialog dialog = new MessageDialog(getShell(), "Restart required", null,
						RESTART_REQUIRED_MESSAGE, MessageDialog.QUESTION_WITH_CANCEL, buttonLabels, 0);
				// Index 0 is "Restart now"; any other result falls through to the model update
				// below.
				if (dialog.open() == 0) {
					PlatformUI.getWorkbench().restart();
					// Returns before the table model update, since the workbench is restarting.
					return true;
				}
			}
		}
		// Every path through this method returns true.
		updateApplyButton();
		if (updateModelRequired) {
			// Runs whenever hasChangedValues found a change, passing the page shell to the model
			// update.
			LicenseTableModel.getInstance().updateModel(getShell());
		}
		return true;
	}

	/**
	 * Shows the restart warning while a restart is pending; otherwise replaces an existing message
	 * with empty text.
	 */
	private void setRestartMessageIfSettingsChanged() {
		if (isRestartRequiredForChangedSettings()) {
			setMessage(RESTART_REQUIRED_MESSAGE, IMessageProvider.WARNING);
		} else if (getMessage() != null) {
			setMessage("");
		}
	}

	private boolean isRestartRequiredForChangedSettings() {
		// Casts the service singleton and its settings to the internal implementation classes to
		// reach the restart flag.
		return ((LicenseSettings) ((LicenseService) ILicenseService.INSTANCE).getSettings())
				.isRestartRequiredForChangedSettings();
	}
}
