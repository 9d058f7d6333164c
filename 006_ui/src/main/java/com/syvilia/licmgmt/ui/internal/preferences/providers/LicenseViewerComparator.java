/*
 * Sorts viewer elements by the text a given column label provider returns for them, using
 * case-sensitive String ordering, so rows follow whatever column that provider renders.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class LicenseViewerComparator extends ViewerComparator {

	private ColumnLabelProvider columnLabelProvider;

	public LicenseViewerComparator(ColumnLabelProvider columnLabelProvider) {
		this.columnLabelProvider = columnLabelProvider;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// A provider that returns null text here would make compareTo throw.
		String status1 = columnLabelProvider.getText(e1);
		String status2 = columnLabelProvider.getText(e2);
		return status1.compareTo(status2);
	}

}
