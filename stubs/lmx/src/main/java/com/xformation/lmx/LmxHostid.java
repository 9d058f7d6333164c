/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

/** A host id a licence is bound to. */
public class LmxHostid {
	private LmxHostidType hostidType;
	private String value;

	public LmxHostidType getHostidType() {
		return hostidType;
	}

	public String getValue() {
		return value;
	}
}
