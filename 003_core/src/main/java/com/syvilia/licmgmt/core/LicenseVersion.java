package com.syvilia.licmgmt.core;

/**
 * Version of a licensed feature: major [. minor [. micro [. qualifier]]], as parsed by
 * {@link CoreLicenseUtils#getLicenseVersion(String)}. Missing parts stay 0 (qualifier: null).
 */
public class LicenseVersion {

	/**
	 * Unset parts stay 0 and the qualifier stays null; only major and minor can be read back.
	 */
	private int major;
	private int minor;
	private int micro;
	private String qualifier;

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public void setMicro(int micro) {
		this.micro = micro;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}
}
