/*
 * Base for license events: an immutable text and an optional feature id, which toString prints
 * after the class's simple name, inside brackets.
 */
package com.syvilia.licmgmt.internal.events;

public abstract class LicenseEvent {

	private final String text;
	private final String featureId;

	protected LicenseEvent(final String text, final String featureId) {
		this.text = text;
		this.featureId = featureId;
	}
	
	protected LicenseEvent(final String text) {
		this(text, null);
	}

	public String getText() {
		return this.text;
	}
	
	public String getFeatureId() {
		return featureId;
	}

	@Override
	public String toString() {
		// Empty text and a null featureId are left out, but a null text prints as ' text=null', as
		// in LicenseInfoEvent[ text=Checkin successful: F, featureId=F].
		return new StringBuilder()
		.append(this.getClass().getSimpleName())
		.append("[") //$NON-NLS-1$
		.append("".equals(text) ? "" : " text=" + text) //$NON-NLS-1$ //$NON-NLS-2$
		.append(featureId == null ? "" : ", featureId=" + featureId) //$NON-NLS-1$ //$NON-NLS-2$
		.append("]") //$NON-NLS-1$
		.toString();
	}
}
