/*
 * Stand-in for the LM-X licensing library (com.xformation.lmx), which no
 * registry serves: only what the Security plug-ins call. See README.md.
 */
package com.xformation.lmx;

import java.util.Collections;
import java.util.List;

/** An LM-X failure: its status, and its text in the form LM-X writes it. */
public class LmxException extends Exception {
	private static final long serialVersionUID = 1L;

	private final LmxStatus status;
	private final long internal;
	private final String feature;
	private final List<String> paths;

	public LmxException(LmxStatus status, long internal) {
		this(status, internal, "", Collections.emptyList());
	}

	LmxException(LmxStatus status, long internal, String feature, List<String> paths) {
		super(status.text);
		this.status = status;
		this.internal = internal;
		this.feature = feature;
		this.paths = paths;
	}

	public LmxStatus getErrorCode() {
		return status;
	}

	public String getErrorStrSimple() {
		return status.text;
	}

	/**
	 * @return the full text: a line naming the feature, a line per path searched
	 *         ("[LOCAL] path - " or "[NETWORK] port@host - ") and the closing line
	 */
	public String getErrorStr() {
		StringBuilder text = new StringBuilder("LM-X Error: (Internal: ").append(internal).append(" Feature: ")
				.append(feature).append(")\n");
		if (paths.isEmpty()) {
			text.append(line(status));
		}
		for (String path : paths) {
			String server = Lmx.toServer(path);
			if (server != null) {
				text.append("[NETWORK] ").append(server).append(" - ").append(line(status));
			} else {
				// a local path holds no server to connect to
				LmxStatus local = status == LmxStatus.LMX_NO_NETWORK_HOST ? LmxStatus.LMX_FEATURE_NOT_FOUND : status;
				text.append("[LOCAL] ").append(path).append(" - ").append(line(local));
			}
		}
		return text.append("For further information go to http://www.x-formation.com").toString();
	}

	private static String line(LmxStatus lineStatus) {
		return "(Err: " + lineStatus.ordinal() + ") " + lineStatus.text + "\n";
	}
}
