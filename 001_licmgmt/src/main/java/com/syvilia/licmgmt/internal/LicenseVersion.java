/*
 * Immutable major.minor.micro license version that is parsed from dot-separated strings and
 * ordered field by field.
 */
package com.syvilia.licmgmt.internal;

import java.util.StringTokenizer;

public class LicenseVersion implements Comparable<LicenseVersion> {

	private final int major;
	private final int minor;
	private final int micro;

	/**
	 * The versioning scheme for YLM licenses is structured as follows,
	 * respecting semantic versioning: {@code major.minor.micro i.e. 1.2.0}
	 */

	public LicenseVersion(int major, int minor, int micro) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
	}

	public LicenseVersion(int major, int minor) {
		this(major, minor, 0);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getMicro() {
		return micro;
	}

	/**
	 * Micro is left out, so 1.2.3 and 1.2.0 both give "1.2".
	 */
	public String getVersionString() {
		return major + "." + minor;
	}

	public static LicenseVersion createLicenseVersion(String versionString) {
		StringTokenizer tokenizer = new StringTokenizer(versionString, ".");
		try {
			if (tokenizer.hasMoreTokens()) {
				int major = Integer.parseInt(tokenizer.nextToken());
				if (tokenizer.hasMoreTokens()) {
					int minor = Integer.parseInt(tokenizer.nextToken());
					if (!tokenizer.hasMoreTokens()) {
						return new LicenseVersion(major, minor);
					} else {
						int micro = Integer.parseInt(tokenizer.nextToken());
						if (!tokenizer.hasMoreTokens()) {
							return new LicenseVersion(major, minor, micro);
						}
					}
				}
			}
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Unable to parse version string '" + versionString + "'", nfe);
		}
		throw new IllegalArgumentException("invalid version format: '" + versionString + "'");
	}

	/**
	 * A null version sorts below every version. Fields compare numerically, so 1.10 is greater
	 * than 1.9 (10 - 9 = 1).
	 */
	@Override
	public int compareTo(LicenseVersion other) {
		if (other == null)
			return 1;
		if (this.getMajor() != other.getMajor())
			return this.getMajor() - other.getMajor();
		if (this.getMinor() != other.getMinor())
			return this.getMinor() - other.getMinor();
		if (this.getMicro() != other.getMicro())
			return this.getMicro() - other.getMicro();
		return 0;
	}
}
