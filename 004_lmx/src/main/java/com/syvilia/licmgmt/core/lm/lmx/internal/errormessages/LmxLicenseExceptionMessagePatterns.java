package com.syvilia.licmgmt.core.lm.lmx.internal.errormessages;

import java.util.regex.Pattern;

/** The LMX specific exception patterns */
public interface LmxLicenseExceptionMessagePatterns {
	
	/*@exclude*/
	String GROUP_FEATURE_SPEC_CODE = "FeatureSpecCode";
	
	/*@exclude*/
	String GROUP_ERROR_MESSAGE = "errorMessage";
	
	/*@exclude*/
	String GROUP_ERROR_LINE = "errorLine";
	
	/*The pattern of a correct license version*/
	/*@exclude*/
	Pattern LICENSE_VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+");
	
	/*The pattern of a correct LICENSE FeatureSpecCode*/
	/*@exclude*/
	Pattern LICENSE_FEATURE_SPECCODE_PATTERN = Pattern.compile("(?<"+GROUP_FEATURE_SPEC_CODE+">[\\w\\-]+)");
	
	/*The pattern of the first few characters in every lmx error message*/
	/*@exclude*/
	Pattern LMX_BEGIN_LINE_PATTERN = 
			Pattern.compile("LM\\-X Error: \\(Internal: \\d+ Feature: "+ LICENSE_FEATURE_SPECCODE_PATTERN +"\\)");
	
	/*The pattern of the error code in lmx error messages*/
	/*@exclude*/
	Pattern LMX_ERRROR_CODE_PATTERN = Pattern.compile("\\(Err: \\d+\\)");
	
	/*The pattern of a possible network error*/
	/*@exclude*/
	Pattern LMX_MAY_BE_NETWORK_ERROR_PATTERN = Pattern.compile("\\[NETWORK\\] \\d+@[^\\s]+ \\- ");
	
	/*The pattern of a possible local error*/
	/*@exclude*/
	Pattern LMX_MAY_BE_LOCAL_ERROR_PATTERN = Pattern.compile("\\[LOCAL\\] [\\p{Graph}\\h]+ \\- ");
	
	/*The pattern of either a possible network and/or a local error*/
	/*@exclude*/
	Pattern LMX_PATH_PATTERN = 
			Pattern.compile(LMX_MAY_BE_NETWORK_ERROR_PATTERN + "|" + LMX_MAY_BE_LOCAL_ERROR_PATTERN);
	
	/*The pattern of a single error line in lmx error messages*/
	/*@exclude*/
	Pattern LMX_ERROR_LINE_PATTERN = Pattern.compile("("+LMX_PATH_PATTERN+")?"+LMX_ERRROR_CODE_PATTERN+"[\\w\\p{Punct}\\h]+");
	
	/*The pattern of multiple error lines in lmx error messages*/
	/*@exclude*/
	Pattern LMX_ERROR_MULTIPLE_LINE_PATTERN = 
			Pattern.compile("\\s*(?<"+GROUP_ERROR_MESSAGE+">(" + LMX_ERROR_LINE_PATTERN + "\\s*?)+" + ")\\s*", Pattern.MULTILINE);
	
	/*The pattern of complete lmx error messages*/
	/*@exclude*/
	Pattern LMX_ERROR_MESSAGE_PATTERN = 
			Pattern.compile(LMX_BEGIN_LINE_PATTERN.pattern() + LMX_ERROR_MULTIPLE_LINE_PATTERN + Pattern.quote("For further information go to http://www.x-formation.com")
			+ "\\s*", Pattern.DOTALL | Pattern.MULTILINE);	
}
