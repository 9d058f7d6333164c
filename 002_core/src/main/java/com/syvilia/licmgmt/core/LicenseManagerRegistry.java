package com.syvilia.licmgmt.core;

import com.syvilia.licmgmt.core.internal.errormessages.GeneralErrorMessages;
import com.syvilia.licmgmt.core.lm.AbstractLicenseManager;
import com.syvilia.licmgmt.core.lm.internal.helper.GeneralExceptionHelper;
import com.syvilia.licmgmt.core.lm.lmx.LmxLicenseManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry that contains an instance for every feature that is initialized
 * 
 */
public class LicenseManagerRegistry {

	/** Registry of the initialized license manager **/
	private static Map<String, AbstractLicenseManager> registry = new HashMap<>();

	/**
	 * Creates a new license manager for the supplied feature specification. If
	 * a license manager is already available in memory the existing license
	 * manager is returned
	 * 
	 * @param licensePaths
	 *            one or more directories containing lm-x license files
	 * @param featureCode
	 *            the feature code
	 * @param featureVersion
	 *            the feature version
	 * @return the initialized instance
	 * @throws BasicLicenseException
	 */
	protected static AbstractLicenseManager getLicenseManager(String[] licensePaths, String featureCode,
			String featureVersion) throws BasicLicenseException {
		// The key is the feature code alone. The license paths are used only when the first
		// manager for that code is created.
		AbstractLicenseManager lm = registry.get(featureCode);
		if (lm == null) {
			lm = new LmxLicenseManager(licensePaths, featureCode, featureVersion);
			registry.put(featureCode, lm);
		} else {
			// Asking for the same code with a different version fails rather than returning or
			// replacing the existing manager.
			if (!lm.getFeatureSpecVersion().equals(featureVersion)) {
				GeneralExceptionHelper.throwBasicLicenseException(
						String.format(GeneralErrorMessages.ERROR_LICENSE_MANAGER_ALREADY_INITIALIZED, featureCode,
								featureVersion, lm.getFeatureSpecVersion()));
			}
		}
		return lm;
	}

	/**
	 * Return all available {@link AbstractLicenseManager} instances
	 * 
	 * @return collection of instances
	 */
	public static Collection<AbstractLicenseManager> getAllLicenseManager() {
		// This is a read-only view, not a copy, so managers added later show up in it.
		return Collections.unmodifiableCollection(registry.values());
	}

	/**
	 * Removes all entries from the registry
	 */
	public static void clear() {
		// After this, the next request for any feature code builds a new manager.
		registry.clear();
	}
}
