package com.syvilia.licmgmt.core;

import java.util.StringTokenizer;

/**
 * Converter class to parse various string representations of {@link LicenseVersion}
 */
public final class CoreLicenseUtils {

	/**
	 * Parse a string representation of the licence version and return a instance of the {@link LicenseVersion} class using the given string. All parts are optional  
	 * so no minor and no qualifier is possible.  
	 * @param version the version string to parse
	 * @return a new Instance of {@link LicenseVersion} <br/>
	 * EBNF: version ::= major [ ("." minor) [ ("." micro) [ ("." qualifier) ]]]
	 * @throws IllegalArgumentException if format is invalid 
	 */
	public static LicenseVersion getLicenseVersion(String version) {
		LicenseVersion result = new LicenseVersion();
		// StringTokenizer treats runs of "." as one separator. "1..2" therefore parses as major 1,
		// minor 2, and an empty string returns an unset LicenseVersion.
		StringTokenizer tokenizer = new StringTokenizer(version,".");
		try {
			// major
			if (tokenizer.hasMoreTokens()) {
				result.setMajor(Integer.parseInt(tokenizer.nextToken()));				
			} else {
				return result;
			}
	
			// minor
			if (tokenizer.hasMoreTokens()) {
				result.setMinor(Integer.parseInt(tokenizer.nextToken()));				
			} else {
				return result;
			}
	
			// micro
			if (tokenizer.hasMoreTokens()) {
				result.setMicro(Integer.parseInt(tokenizer.nextToken()));				
			} else {
				return result;
			}
	
			// qualifier: the rest of the string after the separating "."
			if (tokenizer.hasMoreTokens()) {
				// nextToken("") changes the delimiter set to empty, so it returns the whole
				// remainder starting at the "." after micro. substring(1) drops that dot, so
				// "1.2.3.beta.1" gives the qualifier "beta.1".
				result.setQualifier(tokenizer.nextToken("").substring(1));
			} else {
				return result;
			}
	
			if (tokenizer.hasMoreTokens()) {
				throw new IllegalArgumentException("Unable to parse version string'"+version+"' => invalid format");
			}
	
		} catch (NumberFormatException nfe) {
			// A non-numeric major, minor or micro such as "1.a" is reported as
			// IllegalArgumentException with the parse error as cause.
			throw new IllegalArgumentException("Unable to parse version string '"+version+"'",nfe);
		}		
		return result;		
	}	
}
