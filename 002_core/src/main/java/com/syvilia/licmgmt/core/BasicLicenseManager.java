package com.syvilia.licmgmt.core;

import com.syvilia.licmgmt.core.lm.AbstractLicenseManager;
import com.syvilia.licmgmt.core.lm.internal.helper.GeneralExceptionHelper;

import java.util.List;

/**
 * Basic license manager. Provides wrapper methods for initializing new license
 * manager instances and the most basic methods.
 * 
 */
public final class BasicLicenseManager {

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
	public static AbstractLicenseManager createNewLicenseManager(String[] licensePaths, String featureCode,
			String featureVersion) throws BasicLicenseException {
		// The server entry is added before the registry lookup, but the registry keys only on the
		// feature code, so the paths only matter when the first manager for that code is built.
		return LicenseManagerRegistry.getLicenseManager(addServerPath(licensePaths), featureCode, featureVersion);
	}

	/**
	 * Adds the lm-x server path information to the given license paths.
	 * 
	 * @param licensePaths
	 *            the lm-x license file paths
	 * @return the enhanced array containing also the server information or just
	 *         licensePaths in case the {@link #getServerSettings()} method
	 *         returns {@link ServerSettings#NOT_AVAILABLE}
	 */
	private static String[] addServerPath(String[] licensePaths) {
		GeneralExceptionHelper.verifyLicensePaths(licensePaths);
		// This is an identity check against the shared NOT_AVAILABLE instance. It works because
		// setServerSettings and createFrom hand out that same instance instead of a new empty one.
		if ((getServerSettings() == ServerSettings.NOT_AVAILABLE) || licensePaths == null) {
			return licensePaths;
		} else {
			// The caller's paths keep their order, and the server entry always goes last.
			String[] finalSet = new String[licensePaths.length + 1];
			System.arraycopy(licensePaths, 0, finalSet, 0, licensePaths.length);
			// The entry is written in "host%port" form, for example "lic1%6200".
			finalSet[licensePaths.length] = getServerSettings().toString();
			return finalSet;
		}
	}

	/**
	 * Obtain a list of all available features.
	 * <p>
	 * HINT: LM-X does not support this operation. Therefore, this call always
	 * fails.
	 * </p>
	 * 
	 * @param licensePaths
	 *            the paths containing signed license files
	 * @return never returns
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Deprecated
	public static List<BasicFeatureInfo> getAllAvailableFeatures(String[] licensePaths) {
		throw new UnsupportedOperationException(
				"This feature is not supported any more by LM-X and will be removed in the next version.");
	}

	/**
	 * The server settings all licenses are fetched from. Unless set explicitly,
	 * this looks first in the env variable 'LMX_LICENSE_PATH' and then in the
	 * server path property.
	 * 
	 * @return the settings or {@link ServerSettings#NOT_AVAILABLE}
	 */
	public static ServerSettings getServerSettings() {
		// The settings are loaded once and cached. Later changes to the environment or property
		// are not seen unless setServerSettings is called.
		if (serverSettings == null) {
			serverSettings = loadExternalServerSettings();
		}
		return serverSettings;
	}

	/**
	 * Overrides the server settings
	 * 
	 * @param newSettings
	 *            new setting used for locking and counting features. Must not
	 *            be null; settings without a host disable the server
	 */
	public static void setServerSettings(ServerSettings newSettings) {
		if (newSettings == null) {
			throw new IllegalArgumentException("serverSettings cannot be null.");
		}
		// A missing or empty host is turned into the shared NOT_AVAILABLE instance, so the
		// identity check in addServerPath sees the server as disabled.
		if (newSettings.getHost() == null || newSettings.getHost().isEmpty()) {
			serverSettings = ServerSettings.NOT_AVAILABLE;
			return;
		}
		serverSettings = newSettings;
	}

	private static ServerSettings loadExternalServerSettings() {
		ServerSettings result = null;
		String searchResult = null;
		// The environment variable wins over the server path property. An empty value counts as
		// unset and falls through.
		if ((searchResult = System.getenv("LMX_LICENSE_PATH")) != null && !searchResult.isEmpty()) {
			result = ServerSettings.createFrom(searchResult, true);
		} else if ((searchResult = AbstractLicenseManager.getPropertyValue(AbstractLicenseManager.YLM_PROPERTY.SERVER_PATH)) != null
				&& !searchResult.isEmpty()) {
			result = ServerSettings.createFrom(searchResult, true);
		} else {
			result = ServerSettings.NOT_AVAILABLE;
		}
		return result;
	}

	/**
	 * The server setting instance used to get a valid license
	 */
	private static ServerSettings serverSettings;

	/**
	 * Contains server wide settings that eLicensing should consider.
	 * 
	 */
	public static class ServerSettings {
		private final String host;
		private final String port;
		private final boolean isExternal;

		/**
		 * Information about the eLicensing server should not be used/available
		 */
		public final static ServerSettings NOT_AVAILABLE = new ServerSettings("", "");

		/**
		 * The server settings are not supported by the implemented method. NULL
		 * here just indicates incompatibility.
		 */
		@Deprecated
		public final static ServerSettings NOT_SUPPORTED = null;

		/**
		 * Settings built this way are marked as not external.
		 */
		public ServerSettings(String host, String port) {
			this(host, port, false);
		}

		public ServerSettings(String host, String port, boolean isExternal) {
			this.host = host;
			this.port = port;
			this.isExternal = isExternal;
		}

		public static ServerSettings createFrom(String serverString, boolean isExternal) {
			if (serverString == null) {
				throw new IllegalArgumentException("serverPath cannot be null.");
			}
			// A string with neither '@' nor '%' gives the shared NOT_AVAILABLE instance.
			ServerSettings result = ServerSettings.NOT_AVAILABLE;
			// '@' is checked first, so a string that holds both separators is parsed as
			// "port@host".
			if (serverString.contains("@")) {
				String[] splitPath = serverString.split("@");
				// "port@host" has the host second, for example "6200@lic1" gives host "lic1" and
				// port "6200".
				result = new ServerSettings(splitPath[1], splitPath[0], isExternal);
			} else if (serverString.contains("%")) {
				String[] splitPath = serverString.split("%");
				result = new ServerSettings(splitPath[0], splitPath[1], isExternal);
			}

			return result;
		}

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}

		/**
		 * Indicates if server settings originate from an external source like
		 * a property or an ENV variable.
		 * 
		 * @return true if the settings were created as external, e.g. from
		 *         LMX_LICENSE_PATH or the server path property
		 */
		public boolean isExternal() {
			return isExternal;
		}

		@Override
		public String toString() {
			// This gives "host%port", the same form that createFrom reads back with '%'.
			return new StringBuilder().append(host).append("%").append(port).toString();
		}
	}

}
