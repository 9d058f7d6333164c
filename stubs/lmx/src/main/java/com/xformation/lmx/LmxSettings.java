/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

/** Options that can be set with {@link Lmx#setOption}. */
public enum LmxSettings {
	LMX_OPT_LICENSE_PATH, LMX_OPT_TRIAL_DAYS
}
