/*
 * Shows the licensed features in a checkbox table inside a JFace preference page, lets the user
 * enable or disable each feature and toggle its notification popups, and saves these choices
 * through LicensePreferences. Two final maps keyed by license feature id, licensesEnabled and
 * notifications, hold the working state. The check-state listener, the check-state provider, the
 * label providers and NotificationSelectionListener all read or change these same map instances.
 * doLoad fills the maps from preferences and doStore writes them back; both also copy them into
 * the saved snapshots that hasChangedEnableStates compares against. The table input is the
 * LicenseTableModel singleton, and its observer refreshes the table on the UI thread until the
 * table is disposed.
 */
package com.syvilia.licmgmt.ui.internal.preferences;

import com.syvilia.licmgmt.internal.preferences.ILicensePreferences;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.dialogs.LicenseDetailsDialog;
import com.syvilia.licmgmt.ui.internal.model.LicenseTableModel;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;
import com.syvilia.licmgmt.ui.internal.preferences.providers.ActionLabelProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.FeatureLabelProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.LicenseEnabledProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.LicenseViewerComparator;
import com.syvilia.licmgmt.ui.internal.preferences.providers.NotificationLabelProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.ProductLabelProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.StatusLabelProvider;
import com.syvilia.licmgmt.ui.internal.preferences.providers.TypeLabelProvider;
import com.syvilia.licmgmt.ui.internal.utils.LicenseUiHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class LicenseTableFieldEditor extends FieldEditor implements ILicensePreferences {

	/**
	 * Preference name passed to init in the constructor.
	 */
	private static final String FIELD_EDITOR_KEY = "syviliaLicenses";
	private static final String LICENSE_INFO_LABEL_TOP = "";
	private static final String LICENSE_INFO_LABEL_BOTTOM = "Double click a license to open details; click bell to toggle notification popups.";
	private static final int TABLE_CELL_PADDING = 5;

	private CheckboxTableViewer tableViewer;
	/**
	 * Working notification flags per feature id, passed by reference to NotificationLabelProvider
	 * and to NotificationSelectionListener, which flips entries in place.
	 */
	private final Map<String, Boolean> notifications = new HashMap<>();
	private final Map<String, Boolean> licensesEnabled = new HashMap<>();

	/**
	 * Snapshot of the values last loaded or stored; hasChangedEnableStates compares against it.
	 */
	private final Map<String, Boolean> savedNotifications = new HashMap<>();
	private final Map<String, Boolean> savedLicensesEnabled = new HashMap<>();

	private Observer modelObserver;

	private final NotificationLabelProvider notificationLabelProvider = new NotificationLabelProvider(notifications);
	private final LicenseEnabledProvider licenseEnabledProvider = new LicenseEnabledProvider(licensesEnabled);
	private ColumnLabelProvider actionLabelProvider;
	/**
	 * Position of the Actions column, which packColumns skips so the column keeps its fixed width.
	 */
	private int actionColumnIndex;

	/**
	 * Keeps licensesEnabled in step with the checkboxes. An id that is not yet in the map counts
	 * as unchecked, so checking it for the first time fires a false to true change.
	 */
	private ICheckStateListener checkedStateListener = new ICheckStateListener() {
		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			Object changedElement = event.getElement();
			if (changedElement instanceof TableItemData) {
				TableItemData itemData = (TableItemData) changedElement;
				String licenseFeatureID = itemData.getLicenseFeature().getLicenseFeatureId();
				boolean isChecked = event.getChecked();
				boolean wasChecked = false;
				if (licensesEnabled.containsKey(licenseFeatureID)) {
					wasChecked = licensesEnabled.get(licenseFeatureID);
				}
				// Acting only on a real change avoids VALUE events that do not change anything.
				// The refresh is needed because the label providers render from licensesEnabled.
				if (wasChecked != isChecked) {
					licensesEnabled.put(licenseFeatureID, isChecked);
					fireValueChanged(FieldEditor.VALUE, wasChecked, isChecked);
					tableViewer.refresh();
				}
			}
		}
	};

	/**
	 * The order matters: createControl calls doFillIntoGrid, which creates tableViewer, so
	 * setInput can only run after it.
	 */
	public LicenseTableFieldEditor(Composite parent) {
		init(FIELD_EDITOR_KEY, LICENSE_INFO_LABEL_TOP);
		createControl(parent);
		tableViewer.setInput(LicenseTableModel.getInstance().getModel());
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// The parent is set to grow both ways so the table can fill the page.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		parent.setLayoutData(gd);

		Control label = getLabelControl(parent);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = numColumns;
		label.setLayoutData(gd);

		// Two equal-width cells, with import aligned to the start and diagnose to the end.
		Composite buttonBar = new Composite(parent, SWT.NONE);
		buttonBar.setLayout(new GridLayout(2, true));
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		initButtons(buttonBar);

		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = numColumns;
		tableComposite.setLayoutData(gd);
		initTableControl(tableComposite);

		Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setText(LICENSE_INFO_LABEL_BOTTOM);

		// Lays out the parent again so the children just created get their sizes.
		parent.layout(true);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		Control control = getLabelControl();
		((GridData) control.getLayoutData()).horizontalSpan = numColumns;
		((GridData) tableViewer.getTable().getLayoutData()).horizontalSpan = numColumns;
	}

	/**
	 * Initializes the license table control.
	 *
	 * @param parent
	 *            parent composite of the table control
	 */
	public void initTableControl(final Composite parent) {
		// The viewer is built only once; a later call only checks through checkParent that the
		// existing table belongs to parent.
		if (tableViewer == null) {
			tableViewer = CheckboxTableViewer.newCheckList(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
					| SWT.BORDER);
			ColumnLabelProvider productLabelProvider = createColumnsAndReturnProductLabelProvider();
			packColumns();
			// Column 4 is Notification under the order in which
			// createColumnsAndReturnProductLabelProvider adds columns (Product 0, Feature 1,
			// Status 2, Type 3, Notification 4), so adding or moving a column means changing this
			// index.
			tableViewer.addSelectionChangedListener(new NotificationSelectionListener(tableViewer, 4, notifications));
			// Opens the details dialog for the first selected element and assumes every element is
			// a TableItemData.
			tableViewer.addDoubleClickListener(event -> new LicenseDetailsDialog(parent.getShell(),
					(TableItemData) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement()).open());
			tableViewer.addCheckStateListener(checkedStateListener);
			// The provider reads licensesEnabled, so each refresh redraws the checkboxes from the
			// map.
			tableViewer.setCheckStateProvider(licenseEnabledProvider);
			tableViewer.setContentProvider(ArrayContentProvider.getInstance());
			// Default order is by product label; clicking any header replaces this comparator.
			tableViewer.setComparator(new LicenseViewerComparator(productLabelProvider));
			ColumnViewerToolTipSupport.enableFor(tableViewer, ToolTip.NO_RECREATE);

			Table table = tableViewer.getTable();
			table.setFont(parent.getFont());
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			addObserver(table);

		} else {
			checkParent(tableViewer.getTable(), parent);
		}
	}

	private void addObserver(Table table) {
		// Model updates can arrive on any thread. syncExec runs the refresh on the UI thread and
		// blocks the notifier until it finishes, then clears any selection.
		modelObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				Display.getDefault().syncExec(() -> {
					refreshTable();
					if (!tableViewer.getSelection().isEmpty()) {
						tableViewer.setSelection(null, false);
					}
				});
			}
		};
		LicenseTableModel.getInstance().addObserver(modelObserver);
		// Removing the observer on dispose stops the singleton from calling into a disposed table.
		table.addDisposeListener(event -> LicenseTableModel.getInstance().deleteObserver(modelObserver));
	}

	private ColumnLabelProvider createColumnsAndReturnProductLabelProvider() {
		ProductLabelProvider productLabelProvider = new ProductLabelProvider(licensesEnabled);
		addColumn(tableViewer, "Product", 100, SWT.LEFT, productLabelProvider);
		addColumn(tableViewer, "Feature", 150, SWT.LEFT, new FeatureLabelProvider(licensesEnabled));
		addColumn(tableViewer, "Status", 200, SWT.LEFT, new StatusLabelProvider(licensesEnabled));
		addColumn(tableViewer, "Type", 120, SWT.LEFT, new TypeLabelProvider(licensesEnabled));
		addColumn(tableViewer, "Notification", 100, SWT.LEFT, notificationLabelProvider);
		actionLabelProvider = new ActionLabelProvider();
		TableViewerColumn actionCol = addColumn(tableViewer, "Actions", 100, SWT.LEFT, actionLabelProvider);
		actionCol.getColumn().setResizable(false);
		// Actions is added last, so with six columns its index is 6 - 1 = 5.
		actionColumnIndex = (tableViewer.getTable().getColumnCount() - 1);

		return productLabelProvider;
	}

	private TableViewerColumn addColumn(TableViewer viewer, String name, int width, int style,
			ColumnLabelProvider labelProvider) {
		TableViewerColumn column = new TableViewerColumn(viewer, style);
		column.getColumn().setText(name);
		column.getColumn().setWidth(width);
		column.setLabelProvider(labelProvider);
		column.getColumn().addSelectionListener(new SelectionAdapter() {
			// Each header keeps its own flag. It starts true and is flipped before use, so the
			// first click sorts by descending label, the next by ascending label, and so on.
			boolean ascending = true;

			@Override
			public void widgetSelected(SelectionEvent e) {
				ascending = !ascending;
				// Replaces whatever comparator is active, including the default product
				// comparator.
				viewer.setComparator(new ViewerComparator() {

					@Override
					public int compare(Viewer viewer, Object e1, Object e2) {
						String label1 = getColumnText(labelProvider, e1);
						String label2 = getColumnText(labelProvider, e2);
						if (ascending) {
							return label1.compareTo(label2);
						} else {
							return label2.compareTo(label1);
						}
					}

					// A cell whose text is empty but has a tooltip sorts by the tooltip. A null
					// result becomes an empty string, so compareTo never receives null.
					private String getColumnText(ColumnLabelProvider labelProvider, Object element) {
						String label = labelProvider.getText(element);
						if (label == null || (label.isEmpty() && labelProvider.getToolTipText(element) != null)) {
							label = labelProvider.getToolTipText(element);
						}
						return label != null ? label : "";
					}
				});
				viewer.getTable().setSortColumn(column.getColumn());
				viewer.getTable().setSortDirection(ascending ? SWT.DOWN : SWT.UP);
				// Re-sorts with the new comparator and repacks the columns.
				refreshTable();
			}
		});
		column.getColumn().setToolTipText("Click on column header for sorting the table.");
		return column;
	}

	/**
	 * Initializes the buttons for this widget
	 *
	 * @param parent
	 *            the buttons parent/grouper
	 */
	private void initButtons(Composite parent) {
		Button importButton = new Button(parent, SWT.PUSH);
		importButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		importButton.setText("Import License File...");
		importButton.setToolTipText("Import new license files into the application or user home directory");
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The button bar is laid out again only when the import reports success.
				if (LicenseUiHelper.importLicense(parent.getShell())) {
					parent.layout();
				}
			}
		});

		Button diagnoseButton = new Button(parent, SWT.PUSH);
		diagnoseButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		diagnoseButton.setText("Create Diagnose Information");
		diagnoseButton.setToolTipText("Gather information about the current system, product, and available licenses");
		diagnoseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LicenseUiHelper.createDiagnosticFile(getShell());
			}
		});
	}

	@Override
	protected void doStore() {
		// Writes the maps to preferences first, then updates the snapshots so
		// hasChangedEnableStates returns false until the next edit.
		saveFeatureSettings();
		savedLicensesEnabled.putAll(licensesEnabled);
		savedNotifications.putAll(notifications);
	}

	@Override
	protected void doLoad() {
		// Clearing first means that only features the activator still lists end up in the maps.
		notifications.clear();
		licensesEnabled.clear();
		loadFeatureSettings();
		// Asks the model to rebuild; its observer then refreshes the table.
		refreshModel();
	}

	@Override
	protected void doLoadDefault() {
		doLoad();
		// Defaults apply only to the ids that doLoad just put in the maps and are not saved until
		// store runs. The snapshots keep the loaded values, so hasChangedEnableStates reports true
		// wherever a default differs.
		licensesEnabled.replaceAll((licenseFeatureID, enabled) -> LicensePreferences.isLicenseEnabledDefault());
		notifications.replaceAll((licenseFeatureID, notification) -> LicensePreferences.isLicenseNotificationDefault());
		tableViewer.refresh();
	}

	public void refreshModel() {
		LicenseTableModel.getInstance().updateModel(getShell());
	}

	private void saveFeatureSettings() {
		// Iterates the activator's feature list, so map entries for ids not in that list are not
		// written.
		for (AbstractLicenseFeature feature : LicenseManagementUiActivator.getDefault().getLicenseFeatures()) {
			String licenseFeatureID = feature.getLicenseFeatureId();
			LicensePreferences.setLicenseEnabled(licenseFeatureID, licensesEnabled.get(licenseFeatureID));
			LicensePreferences.setLicenseNotification(licenseFeatureID, notifications.get(licenseFeatureID));
		}
	}

	public void loadFeatureSettings() {
		for (AbstractLicenseFeature feature : LicenseManagementUiActivator.getDefault().getLicenseFeatures()) {
			String licenseFeatureID = feature.getLicenseFeatureId();
			licensesEnabled.put(licenseFeatureID, LicensePreferences.isLicenseEnabled(licenseFeatureID));
			notifications.put(licenseFeatureID, LicensePreferences.isLicenseNotification(licenseFeatureID));
		}
		// Marks the freshly loaded state as unchanged.
		savedLicensesEnabled.putAll(licensesEnabled);
		savedNotifications.putAll(notifications);
	}

	private Shell getShell() {
		return getPage().getShell();
	}

	@Override
	public void store() {
		// doStore runs only when a preference store is set, although it writes through
		// LicensePreferences rather than through that store.
		if (getPreferenceStore() != null) {
			doStore();
		}
	}

	@Override
	public int getNumberOfControls() {
		// FieldEditor uses this count when it spans the editor across grid columns.
		return 2;
	}

	private void refreshTable() {
		actionLabelProvider.dispose();
		tableViewer.refresh();
		packColumns();
	}

	private void packColumns() {
		Table table = tableViewer.getTable();
		int amountOfColumns = table.getColumnCount();
		for (int i = 0; i < amountOfColumns; i++) {
			if (i != actionColumnIndex) {
				TableColumn col = table.getColumn(i);
				col.pack();
				// Each column is packed to its content plus a 10 pixel margin, so a column that
				// packs to 80 ends up 90 wide.
				col.setWidth(col.getWidth() + 10);
			}
		}
	}

	public boolean hasChangedEnableStates() {
		// Maps compare by content, so toggling an entry and then toggling it back gives equal maps
		// and a false result.
		if (licensesEnabled.equals(savedLicensesEnabled) && notifications.equals(savedNotifications)) {
			return false;
		}
		return true;
	}
}
