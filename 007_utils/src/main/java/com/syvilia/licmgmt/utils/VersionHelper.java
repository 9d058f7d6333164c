package com.syvilia.licmgmt.utils;

import com.syvilia.licmgmt.internal.LicenseManagementActivator;
import com.syvilia.licmgmt.internal.LicenseService;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Contains a static helper method to get the product version.
 * 
 * The product version is taken from a class called Build in the package of
 * the calling class, or falls back to the current date.
 * 
 * @see LicenseManagementActivator
 * @see LicenseService
 */
public class VersionHelper {

	/**
	 * Returns product version as string. The version is either taken from a
	 * Build helper class in the package of the caller or falls back to the
	 * current system date.
	 * 
	 * @param productNameForLogEntry
	 *            supplies the product name for logging; its class loader is
	 *            used to load the Build class
	 * @return formatted version string
	 */
	public static String getVersion(Supplier<String> productNameForLogEntry) {
		try {
			// The supplier's own class loader is used, so a Build class visible to the caller's
			// code can be loaded even when this bundle cannot see it.
			ClassLoader classLoader = productNameForLogEntry.getClass().getClassLoader();
			return getVersionFromCaller(classLoader);
		} catch (Exception e) {
			String fallbackVersion = getVersionFromCurrentDate();
			if (!LicenseService.DEBUG) {
				/*
				 * A missing version is only expected during development; log
				 * it so that it does not go unnoticed.
				 */
				logUsingFallbackVersion(productNameForLogEntry.get(), e, fallbackVersion);
			}
			return fallbackVersion;
		}
	}

	/**
	 * Loads the class named Build in the package of the calling class and
	 * reads the version from it.
	 * 
	 * For a calling class in the package com.syvilia.xxx.yyy the class
	 * com.syvilia.xxx.yyy.Build must exist.
	 * 
	 * The Build class must have static fields YEAR and MONTH; they are read
	 * via reflection, so they may be private.
	 * 
	 */
	@SuppressWarnings("PMD.LinguisticNaming")
	private static String getVersionFromCaller(ClassLoader classLoader) throws Exception {
		String callingClassName = getCallingClassName();
		// For a caller "com.syvilia.xxx.yyy.Foo" this yields "com.syvilia.xxx.yyy.Build"; a caller
		// in the default package yields just "Build".
		String buildClassName = callingClassName.substring(0, callingClassName.lastIndexOf(".") + 1) + "Build";
		Class<?> clazz = Class.forName(buildClassName, true, classLoader);
		Field yearField = clazz.getDeclaredField("YEAR");
		Field monthField = clazz.getDeclaredField("MONTH");
		yearField.setAccessible(true);
		monthField.setAccessible(true);
		// getShort also accepts a byte field, but getByte needs a byte field; any other type
		// throws and leads to the date fallback.
		short year = yearField.getShort(null);
		byte month = monthField.getByte(null);
		return formatVersion(year, month);
	}

	/**
	 * Returns the name of the class that invoked this helper.
	 * 
	 * @return name of the class that invoked this helper
	 */
	private static String getCallingClassName() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		// Index 0 is Thread.getStackTrace itself; the first frame outside this class and
		// java.lang.Thread is taken as the caller.
		for (int i = 1; i < stackTrace.length; i++) {
			/*
			 * Skip frames of this helper and of the stack trace generation
			 */
			StackTraceElement stackTraceElement = stackTrace[i];
			String className = stackTraceElement.getClassName();
			if (!className.equals(VersionHelper.class.getName()) && className.indexOf("java.lang.Thread") != 0) {
				return className;
			}
		}
		throw new IllegalStateException("Should never happen because this class does not have a main function");
	}

	private static String getVersionFromCurrentDate() {
		LocalDate now = LocalDate.now();
		int year = now.getYear();
		int month = now.getMonthValue();
		return formatVersion(year, month);
	}

	/**
	 * @param yearFull
	 *            e.g. 2017
	 * @param month
	 *            1..12
	 * @return e.g. "17.3"
	 */
	private static String formatVersion(int yearFull, int month) {
		// For example, 2017 and 3 give "17.3"; 2005 and 11 give "5.11", since neither part is
		// zero-padded.
		return String.format("%d.%d", //
				yearFull % 100, //
				month);
	}

	private static void logUsingFallbackVersion(String objectName, Exception e, String fallbackVersion) {
		String msg = String.format(
				"Product version for %s not found, "
						+ "using current date '%s'; this must only happen for development. Cause: %s(%s)",
				objectName, fallbackVersion, e.getClass().getSimpleName(), e.getMessage());
		LicenseManagementActivator.log(msg, IStatus.WARNING, null, false, false);
	}

	
	/**
	 * Return the version of the license management framework implementation.
	 * 
	 * @return version or "&lt;unknown&gt;" if this plugin is not available
	 */
	public static String getLicmgmtVersion() {
		Bundle bundle = Platform.isRunning() ? //
				Platform.getBundle("com.syvilia.licmgmt.eclipse") : //
				null;
		// The text is whatever the bundle's Version returns from toString, including any
		// qualifier.
		return bundle == null ? "<unknown>" : String.valueOf(bundle.getVersion());
	}

}
