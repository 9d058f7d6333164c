package com.syvilia.licmgmt.ui.internal.dialogs.actions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * An action that the dialog for an invalid license offers: an image, a text whose first words are emphasised, and
 * what happens when the user chooses it.
 * 
 */
public abstract class AbstractInvalidLicenseAction {

	public abstract Image getImage();

	public abstract String getActionText();

	/**
	 * @return the emphasised part of {@link #getActionText()}
	 */
	public abstract StyleRange getStyleRange();

	public abstract void run(Composite parent);

	/**
	 * @return a hint shown below the action text, or <code>null</code> for none
	 */
	public String getHint() {
		// By default no hint is shown.
		return null;
	}

	/**
	 * start and length are character offsets into the action text, made bold; createStyleRange(0,
	 * 5) bolds the first five characters.
	 */
	protected StyleRange createStyleRange(int start, int length) {
		StyleRange styleRange = new StyleRange();
		styleRange.start = start;
		styleRange.length = length;
		styleRange.fontStyle = SWT.BOLD;
		return styleRange;
	}
}
