package com.syvilia.licmgmt;

import com.syvilia.licmgmt.internal.LicenseService;

import java.util.Collection;
import java.util.List;

/**
 * LicenseService keeps one manager per feature id. Asking again for the same id with a different
 * version throws LicenseException.
 */
public interface ILicenseService
{
	/**
	 * Built while this interface is initialised. The LicenseService constructor throws once
	 * INSTANCE is set, so this stays the only instance, and LicenseStatus relies on casting it to
	 * LicenseService.
	 */
	public static final ILicenseService INSTANCE = new LicenseService();

	/**
	 * Returns all License Managers that were initialized during the lifetime of
	 * this service. Releases and deactivated licenses can still be present in
	 * the returned collection.
	 *
	 * @return A Collection of all License Managers.
	 */
	Collection<ILicenseManager> getAllLicenseManagers();

	/**
	 * Initializes and returns a new ILicenseManager for the feature specified
	 * by featureId and featureVersion. Also sets the default license paths for
	 * the Plugin and Workspace directory (where this is called the first time).
	 *
	 * @param featureId
	 *           The feature id for the searched licenses
	 * @param featureVersion
	 *           The license version for the searched licenses
	 * @return The requested License Manager for this feature.
	 * @throws LicenseException
	 *            Thrown, if any license management error occurs during license
	 *            search or localization.
	 */
	ILicenseManager getLicenseManager( String featureId, String featureVersion ) throws LicenseException;

	/**
	 * Initializes and returns a new ILicenseManager for the feature specified
	 * by featureId and featureVersion.
	 *
	 * @param featureId
	 *           The feature id for the searched licenses
	 * @param featureVersion
	 *           The license version for the searched licenses
	 * @param licPath
	 *           license Path (single license file, directory, or server
	 *           address)
	 * @return The requested License Manager for this feature.
	 * @throws LicenseException
	 *            Thrown, if any license management error occurs during license
	 *            search or localization.
	 */
	ILicenseManager getLicenseManager( String featureId, String featureVersion, String licPath ) throws LicenseException;

	/**
	 * Initializes and returns a new ILicenseManager for the feature specified
	 * by featureId and featureVersion.
	 *
	 * @param featureId
	 *           The feature id for the searched licenses
	 * @param featureVersion
	 *           The license version for the searched licenses
	 * @param licPaths
	 *           license Paths (single license files, directories, or server
	 *           addresses)
	 * @return The requested License Manager for this feature.
	 * @throws LicenseException
	 *            Thrown, if any license management error occurs during license
	 *            search or localization.
	 */
	ILicenseManager getLicenseManager( String featureId, String featureVersion, List<String> licPaths )
			throws LicenseException;

	ServerSettings getServerSettings();

	void setServerSettings( ServerSettings serverSettings );

}
