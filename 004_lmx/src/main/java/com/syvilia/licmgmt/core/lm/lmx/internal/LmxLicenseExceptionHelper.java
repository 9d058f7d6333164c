package com.syvilia.licmgmt.core.lm.lmx.internal;

import com.xformation.lmx.LmxException;
import com.syvilia.licmgmt.core.BasicLicenseException;
import com.syvilia.licmgmt.core.LoggingHelper;
import com.syvilia.licmgmt.core.lm.lmx.internal.errormessages.ExceptionMessages;
import com.syvilia.licmgmt.core.lm.lmx.internal.errormessages.LicenseExceptionMessages;
import com.syvilia.licmgmt.core.lm.lmx.internal.errormessages.LmxLicenseExceptionMessagePatterns;
import com.syvilia.licmgmt.core.lm.lmx.internal.errormessages.LmxLicenseExceptionMessages;

import java.util.regex.Matcher;

 /*Helper class to translate error codes
 * thrown by the LMX library to syvilia
 * specific error messages.
 * */
 public final class LmxLicenseExceptionHelper 
 implements LicenseExceptionMessages, LmxLicenseExceptionMessages, LmxLicenseExceptionMessagePatterns{
	/*Throws a Syvilia specific Exception with a given errorMessage.
	 * It also logs the errorMessage as an error
	 * @param errorMessage The message to use for the exception and the log.
	 * @throws BasicLicenseException According to the given message parameter.
	 * @throws IllegalArgumentException if errorMessage is null or empty.
	 * */
	public static void throwLicenseException(String errorMessage) throws BasicLicenseException{
		
		if(errorMessage == null || errorMessage.isEmpty())
			throw new IllegalArgumentException("message cannot be null or empty.");
			
		LoggingHelper.error("%s", errorMessage);
		throw new BasicLicenseException(errorMessage);
	}
	
	/*Throws a Syvilia specific Exception with a given errorMessage.
	 * It also logs the errorMessage and a certain message
	 * representing the actual LMXException.
	 * @param errorMessage The message to use for the exception and the log.
	 * @param lmxException The LMX exception for additional logging.
	 * @throws BasicLicenseException According to the given message parameter.
	 * @throws IllegalArgumentException If lmxException is null or errorMessage is null or empty.
	 * */
	public static void throwLicenseException(String errorMessage, LmxException lmxException) throws BasicLicenseException{
		
		// Here the LMX exception is required, and its error string is only logged, never put into
		// the thrown exception.
		if( lmxException == null ||	errorMessage == null || errorMessage.isEmpty())
			throw new IllegalArgumentException("See javadoc of this method for what is allowed.");
			
		LoggingHelper.error("%s - LMXException: %s", errorMessage, lmxException.getErrorStr());
		throw new BasicLicenseException(errorMessage);
	}
	
	/*Throws a Syvilia specific Exception with a given errorMessage.
	 * This works as follows: Trying to map a (in general) LMX error
	 * in order to show a clear syvilia error message specific
	 * to the concerned feature.
	 * @param errMsgBegin The message to start with.
	 * @param featureSpecCode The FeatureSpecCode the error occurred with.
	 * @param lmxException The LMX exception to retrieve the actual LMX error message.
	 * @throws BasicLicenseException According to the given message parameters.
	 * @throws IllegalArgumentException See javadoc of this method for what is allowed.
	 * */
	public static void throwLicenseException(String errMsgBegin, String featureSpecCode, LmxException lmxException) 
	throws BasicLicenseException{
		
		// An empty featureSpecCode is allowed here, unlike an empty errMsgBegin.
		if(     featureSpecCode == null ||
				lmxException == null ||
				errMsgBegin == null || 
				errMsgBegin.isEmpty())
			throw new IllegalArgumentException("See javadoc of this method for what is allowed.");
			
		final String errMsgEnd = mapException(lmxException.getErrorStr(), featureSpecCode);
		final String errorMessage = errMsgBegin + " " + errMsgEnd;
		
		throwLicenseException(errorMessage);
	}
	/*Tries to map a given LMXException error message to a more
	 * specific Syvilia message.
	 * @param lmxErrorMsg The LMX exception to retrieve the actual LMX error message.
	 * @param featureSpecCode The FeatureSpecCode the error occurred with.
	 * @return A certain Syvilia specific error message.
	 * */
	private static String mapException(String lmxErrorMsg, String featureSpecCode){
		
		// With no LMX text there is nothing to parse, so a generic message naming the caller's
		// feature is used.
		if(lmxErrorMsg == null || lmxErrorMsg.length() == 0)
			return String.format(ExceptionMessages.ERROR_NO_LMX_EXCEPTION_MESSAGE, featureSpecCode);
		
		final StringBuilder sb = new StringBuilder();
		final Matcher errMsgMatcher = LMX_ERROR_MESSAGE_PATTERN.matcher(lmxErrorMsg);
		
		// matches() needs the whole text to fit the full layout: the header with Internal and
		// Feature, one or more error lines, and the closing further-information line. Anything
		// else falls through to the raw-text branch below.
		if(errMsgMatcher.matches()){
			// The feature code taken from the LMX header, not the caller's argument, fills the
			// placeholders of each mapped line.
			final String lmxFeatureSpecCode = errMsgMatcher.group(GROUP_FEATURE_SPEC_CODE);
			final String completeLmxErrMsg = errMsgMatcher.group(GROUP_ERROR_MESSAGE);
			final Matcher matcher = LMX_ERROR_LINE_PATTERN.matcher(completeLmxErrMsg);
			
			// Each error line is mapped on its own, and the results are joined with no separator.
			while(matcher.find()){
				String singleLmxErrorStr = matcher.group();
				String lmxLicensePath = "";
				
				// The [NETWORK] or [LOCAL] prefix is cut out before mapping and put back in front
				// of the mapped text.
				Matcher pathMatcher = LMX_PATH_PATTERN.matcher(singleLmxErrorStr);
				if(pathMatcher.find()){
					lmxLicensePath = pathMatcher.group();
					singleLmxErrorStr = singleLmxErrorStr.replace(lmxLicensePath, "");
				}
					
				final Matcher errorCodeMatcher = LMX_ERRROR_CODE_PATTERN.matcher(singleLmxErrorStr);			
				errorCodeMatcher.find();
				
				// Once the "(Err: n)" code is removed and the text trimmed, it must equal an LMX
				// constant exactly for the switch to map it.
				singleLmxErrorStr = errorCodeMatcher.replaceAll("").trim();
					
				sb.append(lmxLicensePath + mapLmxToSyviliaErrorMessageWithFeatureSpecCode(lmxFeatureSpecCode, singleLmxErrorStr));
			}
			return sb.toString();
		}
		
		// Raw text gets the feature-name suffix only if it does not already mention the caller's
		// code.
		if(lmxErrorMsg.contains(featureSpecCode)){
			sb.append(lmxErrorMsg);
		}else {
			sb.append(lmxErrorMsg + String.format(MAPPED_ERROR_DEFAULT_TO_APPEND, featureSpecCode));
		}
		
		return sb.toString();
	}
	
	/*Maps a given partial syvilia specific error message
	 * for a specific Feature by a given
	 * code.
	 * @param lmxFeatureSpecCode The FeatureSpecCode the error occurred with.
	 * This is MANDATORY if the messages has a placeholder for the FeatureSpecCode like this '%s' 
	 * @param partialLmxErrorStr The original LMX error message to map.
	 * @return The compensated syvilia specific error message.
	 * */
	private static String mapLmxToSyviliaErrorMessageWithFeatureSpecCode(String lmxFeatureSpecCode, String partialLmxErrorStr){
		String syviliaLicensErrorMsg = mapLmxToSyviliaErrorMessage(partialLmxErrorStr);
		
	/*FORMAT: Does the error message contain a format specifier*/
		if(syviliaLicensErrorMsg.contains("%s"))
			syviliaLicensErrorMsg = String.format(syviliaLicensErrorMsg, lmxFeatureSpecCode);
			
		return syviliaLicensErrorMsg;
	}
	
	/*Maps a given partial syvilia specific error message
	 * @param lmxErrMsg The original LMX error message to map.
	 * @return The compensated syvilia specific error message.
	 * */
	private static String mapLmxToSyviliaErrorMessage(String lmxErrMsg){
		// The String switch compares case-sensitively with the whole text, so any extra character
		// falls to the default.
		switch(lmxErrMsg){
			case LMX_FEATURE_NOT_FOUND:
				return MAPPED_ERROR_LICENSE_MISSING;
			case LMX_HOSTID_NOT_AVAILABLE:
				return MAPPED_ERROR_WRONG_HOSTNAME;
			case LMX_VIRTUAL_DENY:
				return MAPPED_ERROR_VIRTUAL_DENY;
			case LMX_NO_NETWORK_HOST:
				return MAPPED_ERROR_CANNOT_CONNECT_TO_SERVER;
			case LMX_TOO_LATE_DATE:
				return MAPPED_ERROR_LICENSE_EXPIRED;
			case LMX_QUEUE:
				return MAPPED_ERROR_LICENSE_REQUEST_QUEUED;
			case LMX_FILE_READ_ERROR:
				return MAPPED_ERROR_FILE_READ;
			case LMX_BAD_LICFILE:
				return MAPPED_ERROR_INVALID_LICENSE_SYNTAX;
			case LMX_BAD_DATE:
				return MAPPED_ERROR_INVALID_DATE_SYNTAX;
			case LMX_NOT_LOCAL_FEATURE:
				return MAPPED_ERROR_NOT_LOCAL_FEATUE;
			case LMX_AUTH_ERROR:
				return MAPPED_ERROR_LICENSE_SERVER_AUTHENTIFICATION;
			case LMX_NOT_ENOUGH_LICENSES:
				return MAPPED_ERROR_NOT_ENOUGH_LICENSES;
			case LMX_FEATURE_ALREADY_RESERVED:
				return MAPPED_ERROR_FEATURE_ALREADY_RESERVED;
			case LMX_FEATURE_ALREADY_CHECKED_OUT:
				return MAPPED_ERROR_FEATURE_ALREADY_CHECKED_OUT;
			case LMX_BAD_VERSION:
				return MAPPED_ERROR_VERSION_MISMATCH;
			case LMX_BAD_KEY:
			// Both a bad key and a security-config mismatch give the same message.
			case LMX_BAD_SECURITY_CONFIG:
				return MAPPED_ERROR_LICENSE_FILE_WAS_MANIPULATAED;
			case LMX_BORROW_TOO_LONG:
				return MAPPED_ERROR_BORROW_TOO_LONG;
			case LMX_CANNOT_LOAD_SHARED_LIBRARY:
				return LMX_CANNOT_LOAD_SHARED_LIBRARY;
			default:
		}
		// Unknown text is kept and gets the feature-name suffix, whose %s is filled in by the
		// caller.
		return lmxErrMsg + MAPPED_ERROR_DEFAULT_TO_APPEND;
	}
	
	/*Verifies a given feature spec code.
	 * @param featureSpecCode The feature spec code to verify
	 * @throws IllegalArgumentException If the spec code is incorrect
	 * */
	public static void verifyFeatureSpecCode(String featureSpecCode){
		final int length = featureSpecCode.length();
		// Codes must be 1 to 63 characters long and may contain only word characters and hyphens.
		if(length == 0 || length >= 64 || !LICENSE_FEATURE_SPECCODE_PATTERN.matcher(featureSpecCode).matches()){
			throw new IllegalArgumentException(String.format(ExceptionMessages.ERROR_INCORRECT_FEATURE_SPEC_CODE, featureSpecCode));
		}
	}
	
	/*Verifies a given feature version.
	 * @param version The feature version to verify
	 * @throws IllegalArgumentException If the version is incorrect
	 * */
	public static void verifyFeatureVersion(String version){
		// The version must be digits, a dot and digits: "1.0" passes, while "1" and "1.0.2" fail.
		if(version == null || version.trim().length() == 0 || !LICENSE_VERSION_PATTERN.matcher(version).matches()){
			throw new IllegalArgumentException(String.format(ExceptionMessages.ERROR_INCORRECT_FEATURE_VERSION, version));
		}
	}	
}
