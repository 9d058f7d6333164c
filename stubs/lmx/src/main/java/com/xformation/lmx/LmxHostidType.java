/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

/** Kinds of host id. */
public enum LmxHostidType {
	LMX_HOSTID_HOSTNAME, LMX_HOSTID_USERNAME, LMX_HOSTID_DONGLE_HASPHL
}
