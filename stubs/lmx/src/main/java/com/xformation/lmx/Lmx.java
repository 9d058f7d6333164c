/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 *
 * It stands for a licence server that grants nothing: no licence file is read,
 * no trial is granted and every checkout is refused.
 */
package com.xformation.lmx;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A client session of LM-X. */
public class Lmx {
	private final Map<LmxSettings, Object> options = new EnumMap<>(LmxSettings.class);
	private final Map<String, String> environment = new HashMap<>();
	private boolean initialized;

	public void init() throws LmxException {
		initialized = true;
	}

	public void setOption(LmxSettings setting, String value) throws LmxException {
		options.put(setting, value);
	}

	public void setOption(LmxSettings setting, int value) throws LmxException {
		options.put(setting, value);
	}

	public void putEnv(String assignment) throws LmxException {
		int split = assignment.indexOf('=');
		if (split < 1) {
			throw new LmxException(LmxStatus.LMX_UNKNOWN_ERROR, 0);
		}
		environment.put(assignment.substring(0, split), assignment.substring(split + 1));
	}

	/** Always refused: by the server named in the licence path, else for want of a licence. */
	public void checkout(String feature, int major, int minor, int count) throws LmxException {
		if (!initialized) {
			throw new LmxException(LmxStatus.LMX_UNKNOWN_ERROR, 0);
		}
		List<String> paths = getLicensePaths();
		boolean server = paths.stream().anyMatch(path -> toServer(path) != null);
		throw new LmxException(server ? LmxStatus.LMX_NO_NETWORK_HOST : LmxStatus.LMX_FEATURE_NOT_FOUND, 1, feature,
				paths);
	}

	public void checkin(String feature, int count) throws LmxException {
		throw new LmxException(LmxStatus.LMX_FEATURE_NOT_FOUND, 2, feature, getLicensePaths());
	}

	public LmxFeatureInfo getFeatureInfo(String feature) throws LmxException {
		throw new LmxException(LmxStatus.LMX_FEATURE_NOT_FOUND, 3, feature, getLicensePaths());
	}

	public List<LmxLicenseInfo> getLicenseInfo() throws LmxException {
		return new ArrayList<>();
	}

	/** @return -1, as nothing checked out can last */
	public int getExpireTime(String feature) {
		return -1;
	}

	public void heartbeat(String feature) throws LmxException {
		throw new LmxException(LmxStatus.LMX_NETWORK_ERROR, 4, feature, getLicensePaths());
	}

	/** @deprecated use {@link #hostidSimple(LmxHostidType)} */
	@Deprecated
	public List<LmxHostid> getHostid(LmxHostidType type) throws LmxException {
		return new ArrayList<>();
	}

	public String hostidSimple(LmxHostidType type) throws LmxException {
		if (type == LmxHostidType.LMX_HOSTID_USERNAME) {
			return System.getProperty("user.name");
		}
		if (type != LmxHostidType.LMX_HOSTID_HOSTNAME) {
			throw new LmxException(LmxStatus.LMX_HOSTID_NOT_AVAILABLE, 5);
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new LmxException(LmxStatus.LMX_HOSTID_NOT_AVAILABLE, 5);
		}
	}

	private List<String> getLicensePaths() {
		Object paths = options.get(LmxSettings.LMX_OPT_LICENSE_PATH);
		if (paths == null || paths.toString().isEmpty()) {
			return Collections.emptyList();
		}
		return List.of(paths.toString().split(File.pathSeparator));
	}

	/** @return "port@host" if the path names a licence server ("port@host" or "host%port"), else null */
	static String toServer(String path) {
		String[] parts = path.split("[@%]", -1);
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			return null;
		}
		return path.contains("@") ? path : parts[1] + "@" + parts[0];
	}
}
