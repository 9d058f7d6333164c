package com.syvilia.licmgmt.utils;

/** The build date a product keeps beside the classes that ask for its version. */
final class Build {
	/**
	 * VersionHelper makes "21.3" from these values: the year modulo 100, a dot, then the month.
	 */
	private static final short YEAR = 2021;
	private static final byte MONTH = 3;
}
