/*
 * Shows a resizable JFace dialog with only an OK button, listing the details of one license in a
 * two-column key/value table. The constructor only stores the TableItemData. The Dialog framework
 * later calls createDialogArea, which sets the title and hands the item to
 * LicenseDetailsContentProvider. Each column renders that provider's elements through a label
 * provider built by initializeColumn. With a null item the table has no columns or rows and the
 * title is left unset.
 */
package com.syvilia.licmgmt.ui.internal.dialogs;

import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;
import com.syvilia.licmgmt.ui.internal.preferences.providers.LicenseDetailsContentProvider;

import java.util.Map.Entry;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LicenseDetailsDialog extends Dialog {
	private TableItemData licenseTableItem;

	public LicenseDetailsDialog(Shell parentShell, TableItemData licenseTableItem) {
		super(parentShell);
		this.licenseTableItem = licenseTableItem;
	}
	
	@Override
    protected boolean isResizable() {
        return true;
    }
	
    @Override
    protected Point getInitialSize() {
    	// Fixed starting size of 480 by 350 pixels; because isResizable returns true, the user can
    	// enlarge it afterwards.
    	return new Point(480, 350);
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, marked as default, so there is no Cancel button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
     
    @Override
    protected Control createDialogArea(Composite parent) {
    	((GridLayout) parent.getLayout()).marginWidth = 10;
    	((GridLayout) parent.getLayout()).marginHeight = 10;
        
        // The two casts above assume the parent area uses a GridLayout, as Dialog's default dialog
        // area does; the composite then fills and grows with it.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        
        // The composite holds only the table, as TableColumnLayout needs, so that layout can
        // divide the width among the columns by their column data.
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        composite.setLayout(tableColumnLayout);

        TableViewer detailsOfSelectedFeature = new TableViewer(composite, SWT.FULL_SELECTION | SWT.BORDER);
		detailsOfSelectedFeature.getTable().setLinesVisible(true);
        detailsOfSelectedFeature.getTable().setHeaderVisible(false);
        
        if (licenseTableItem != null) {
            AbstractLicenseFeature selectedLicenseFeature = licenseTableItem.getLicenseFeature();
            // The item's license feature must be non-null here, since its product and feature
            // names are read directly for the title.
            parent.getShell().setText("License Details: " + selectedLicenseFeature.getProductName() + " " + selectedLicenseFeature.getFeatureName());
            
            detailsOfSelectedFeature.setContentProvider(new LicenseDetailsContentProvider());
            
            // The first column shows each entry's key and the second its value; both are cast to
            // String, so a non-String key or value throws ClassCastException when the row is
            // drawn.
            TableViewerColumn tableViewerColumn = initializeColumn(detailsOfSelectedFeature, entry -> (String) entry.getKey());
            TableViewerColumn tableViewerColumn2 = initializeColumn(detailsOfSelectedFeature, entry -> (String) entry.getValue());
            
            // Weights of 50 and 20 split the width about 5 to 2, so about 420 pixels would give
            // roughly 300 and 120; both columns stay resizable.
            tableColumnLayout.setColumnData(tableViewerColumn.getColumn(), new ColumnWeightData(50, true));
            tableColumnLayout.setColumnData(tableViewerColumn2.getColumn(), new ColumnWeightData(20, true));
             
            // Input is set only after the content provider and both columns exist, so rows are
            // created with their label providers in place.
            detailsOfSelectedFeature.setInput(licenseTableItem); 
            
            // Packing fits each column to the content just loaded.
            tableViewerColumn.getColumn().pack();
            tableViewerColumn2.getColumn().pack();
        }
        
        return composite;
    }

	private TableViewerColumn initializeColumn(TableViewer detailsOfSelectedFeature,
			Function<Entry<?, ?>, String> entryToString) {
		TableViewerColumn tableViewerColumn = new TableViewerColumn(detailsOfSelectedFeature, SWT.FULL_SELECTION | SWT.LEFT);
        tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
        	@Override
        	public String getText(Object element) {
        		// The content provider must supply Map.Entry elements; any other element makes
        		// rendering fail with a RuntimeException.
        		if (element instanceof Entry) {
        			@SuppressWarnings({ "unchecked", "rawtypes" })
					Entry<?,?> entry = (Entry)element;
        			return entryToString.apply(entry);
        		} else {
        			throw new RuntimeException("unexpected, element should always be an instance of Entry");
        		}
        	}
        });
		return tableViewerColumn;
	}
}
