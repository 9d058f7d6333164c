/*
 * Passes a table viewer's selection events on to a subclass only when the mouse pointer was last
 * over one chosen column. The constructor registers a mouse move listener that records the pointer
 * position. selectionChanged looks up the viewer cell under that point and calls
 * doSelectionChanged only when the cell's column index matches. Until the mouse has moved over the
 * control the position is null, so events are dropped.
 */
package com.syvilia.licmgmt.ui.internal.preferences;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;

/**
 * Gets selection triggered on a given column. 
 */
public abstract class ColumnBasedSelectionListener implements
		ISelectionChangedListener {

	protected final TableViewer viewer;
	/**
	 * Last pointer position in the viewer control's coordinates.
	 */
	protected Point mouseLocation;
	protected final int columnIndex;

	public ColumnBasedSelectionListener(TableViewer viewer, int columnIndex) {
		this.viewer = viewer;
		this.columnIndex = columnIndex;
		registerMouseListener();
	}
	
	protected void registerMouseListener() {
		viewer.getControl().addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				mouseLocation = new Point(e.x, e.y);
			}
		});
	}

	public void selectionChanged(SelectionChangedEvent event) {
		if (viewer != null) {
			// For example, with columnIndex 2 and the pointer over a column 0 cell, or over no
			// cell at all, the event is ignored.
			ViewerCell cell = mouseLocation != null ? viewer.getCell(mouseLocation) : null;
			if (cell == null || cell.getColumnIndex() != columnIndex) {
				return;
			}
		}
		doSelectionChanged(event);
	}
	
	protected abstract void doSelectionChanged(SelectionChangedEvent event);

}
