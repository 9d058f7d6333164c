/*
 * Renders one push button per row in an actions column, choosing its label, image and tooltip from
 * the row's action type and leaving the cell text empty. Buttons are cached per row element in a
 * map, so repeated updates of the same element reuse the same widget. Every update also wraps that
 * button in a new TableEditor placed over the cell. Clicks go to an ActionButtonSelectionListener
 * built with that row's element, and buttons and editors are held until dispose releases both
 * collections.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.syvilia.licmgmt.ui.internal.model.TableItemData;
import com.syvilia.licmgmt.ui.internal.preferences.ActionButtonSelectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Is responsible for creating appropriate buttons for the "Actions" column.
 */
public class ActionLabelProvider extends ColumnLabelProvider {
	
	private static final String BUTTON_LABEL_REMOVE = "Remove";
	private static final String BUTTON_LABEL_BORROW = "Borrow";
	private static final String BUTTON_LABEL_RETURN = "Return";
	private static final String BUTTON_LABEL_ACQUIRE = "Acquire";
	private static final String BUTTON_LABEL_RETRY = "Retry";
	private static final String BUTTON_LABEL_RELEASE = "Release";
	
	private static final String BOTTON_TOOLTIP_REMOVE = "Delete this license file.";
	private static final String BOTTON_TOOLTIP_BORROW = "Borrow this floating license.";
	private static final String BOTTON_TOOLTIP_RETURN = "Return this floating license.";
	private static final String BOTTON_TOOLTIP_ACQUIRE = "Acquire this license.";
	private static final String BOTTON_TOOLTIP_RETRY = "Retry to acquire this license.";
	private static final String BOTTON_TOOLTIP_RELEASE = "Release this license.";
	
	/**
	 * The shared images are created once when the class loads and are used by every instance; the
	 * retry action reuses the acquire image.
	 */
	private final static Image IMG_DELETE_LICENSE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE).createImage();
	private final static Image IMG_BORROW_LICENSE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_TOOL_BACK).createImage();
	private final static Image IMG_RETURN_LICENSE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD).createImage();
	private final static Image IMG_ACQUIRE_LICENSE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO).createImage();
	private final static Image IMG_RELEASE_LICENSE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_TOOL_REDO).createImage();
	
	/**
	 * Keyed by row element, so lookups rely on TableItemData equality and two equal elements share
	 * one button.
	 */
	private final Map<TableItemData, Button> buttons = new HashMap<>();
	/**
	 * Gains one entry on every createButton call and is emptied only by dispose.
	 */
	private final List<TableEditor> editors = new ArrayList<>();

	
	@Override
	public String getText(Object element) {
		// Empty so that no text shows beneath the button that the editor places in the cell.
		return "";
	}
	
	@Override
	public void update(ViewerCell cell) {
		final TableItemData data = (TableItemData) cell.getElement();
		
		// Action types without a case below get no button, and the cell stays empty.
		switch (data.getActionType()) {
			case DELETABLE:
				createButton(cell, BUTTON_LABEL_REMOVE, IMG_DELETE_LICENSE, BOTTON_TOOLTIP_REMOVE);
				break;
			case BORROWABLE:
				createButton(cell, BUTTON_LABEL_BORROW, IMG_BORROW_LICENSE, BOTTON_TOOLTIP_BORROW);
				break;
			case RETURNABLE:
				createButton(cell, BUTTON_LABEL_RETURN, IMG_RETURN_LICENSE, BOTTON_TOOLTIP_RETURN);
				break;
			case ACQUIREABLE:
				createButton(cell, BUTTON_LABEL_ACQUIRE, IMG_ACQUIRE_LICENSE, BOTTON_TOOLTIP_ACQUIRE);
				break;
			case RETRYABLE:
				createButton(cell, BUTTON_LABEL_RETRY, IMG_ACQUIRE_LICENSE, BOTTON_TOOLTIP_RETRY);
				break;	
			case RELEASABLE:
				createButton(cell, BUTTON_LABEL_RELEASE, IMG_RELEASE_LICENSE, BOTTON_TOOLTIP_RELEASE);
				break;
			default:
				/*NO-OP*/
		}
	}
	
	private void createButton(ViewerCell cell, String text, Image img, String toolTip) {
		final TableItem tableItem = (TableItem) cell.getItem();
		final TableItemData itemData = (TableItemData) cell.getElement();
		Button button = buttons.get(itemData);
		
		// A cached button keeps the text, image and tooltip it was first given; later calls only
		// place it again, so a changed action type for the same element does not relabel it.
		if (button == null) {
			// The button's parent is the row's control, and the editor then positions it over the
			// cell.
			button = new Button((Composite) cell.getViewerRow().getControl(), SWT.NONE);
			button.setText(text);
			button.setImage(img);
			button.setToolTipText(toolTip);
			button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
					false, false));
			button.addSelectionListener(new ActionButtonSelectionListener(itemData));
			buttons.put(itemData, button);
		}
		
		final TableEditor editor = new TableEditor(tableItem.getParent());
		editors.add(editor);
		// grabHorizontal and grabVertical stretch the button to fill the whole cell, and layout()
		// places it at once instead of waiting for the next resize.
		editor.grabHorizontal = true;
		editor.grabVertical = true;
		editor.setEditor(button, tableItem, cell.getColumnIndex());
		editor.layout();
	}
	
	@Override
	public String getToolTipText(Object element) {
		final TableItemData data = (TableItemData) element;
		
		// Returns the same texts as the button tooltips, and an empty string for types that get no
		// button.
		switch (data.getActionType()) {
			case DELETABLE:
				return BOTTON_TOOLTIP_REMOVE;
			case BORROWABLE:
				return BOTTON_TOOLTIP_BORROW;
			case RETURNABLE:
				return BOTTON_TOOLTIP_RETURN;
			case ACQUIREABLE:
				return BOTTON_TOOLTIP_ACQUIRE;
			case RETRYABLE:
				return BOTTON_TOOLTIP_RETRY;
			case RELEASABLE:
				return BOTTON_TOOLTIP_RELEASE;
			default:
				return "";
		}
	}
	
	@Override
	public void dispose() {
		// Buttons are disposed before the editors that hold them, and both collections are cleared
		// so the provider keeps no widgets afterwards.
		for (Button btn : buttons.values()) {
			btn.dispose();
		}
		buttons.clear();
		
		for (TableEditor editor : editors) {
			editor.dispose();
		}
		editors.clear();
		
		super.dispose();
	}
}
