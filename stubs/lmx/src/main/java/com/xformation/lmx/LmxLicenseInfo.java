/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

import java.util.ArrayList;
import java.util.List;

/** What LM-X reports of a licence it found. The stand-in finds none. */
public class LmxLicenseInfo {
	private LmxLicenseType licenseType;
	private final List<LmxFeatureInfo> features = new ArrayList<>();

	public LmxLicenseType getLicenseType() {
		return licenseType;
	}

	public List<LmxFeatureInfo> getFeatures() {
		return features;
	}
}
