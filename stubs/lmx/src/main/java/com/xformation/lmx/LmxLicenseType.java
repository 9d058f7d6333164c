/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

/** Kinds of licence, numbered as LM-X numbers them. */
public enum LmxLicenseType {
	LMX_TYPE_LOCAL, LMX_TYPE_NETWORK, LMX_TYPE_BORROW, LMX_TYPE_GRACE, LMX_TYPE_TRIAL;

	public int getValue() {
		return ordinal();
	}
}
