/*
 * Collects identifiers of the running Eclipse launch and appends each one as a custom LMX host id:
 * the -product/-application values parsed from the eclipse.commands property, or else the
 * eclipse.product and eclipse.application properties, plus a custom host id from LicenseSettings.
 * The same three properties are read twice, into static fields at class load and into instance
 * fields at construction. addHostIds adds nothing when the two readings differ, unless the
 * class-load command names a test runner. Every path returns LMX_SUCCESS.
 */
package com.syvilia.licmgmt.internal.product;

import com.xformation.lmx.LmxHostid;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxStatus;
import com.syvilia.licmgmt.internal.LicenseSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseProductHelper {

	/**
	 * Group 1 is the option name and group 2 its value. The value must be followed by whitespace,
	 * so an option at the very end of the command string with no trailing whitespace is not
	 * matched.
	 */
	private static final Pattern PRODUCT_APP_PATTERN = Pattern
			.compile("\\-(product|application)\\s+([^\\s]+)\\s");

	/**
	 * Applied with matches(), so a pattern must cover the whole id; for example,
	 * org.eclipse.tycho.surefire.osgibooter.headlesstest matches the second entry.
	 */
	private static final Pattern[] TEST_APP_PATTERN = {
			Pattern.compile(
					"org\\.eclipse\\.pde\\.junit\\.runtime\\.\\w+testapplication"),
			Pattern.compile(
					"org\\.eclipse\\.(tycho\\.)?surefire\\.[a-zA-Z0-9_\\.]+test[a-zA-Z0-9_\\.]*") };

	private static final String CMD = "eclipse.commands";
	private static final String PRODUCT = "eclipse.product";
	private static final String APPLICATION = "eclipse.application";
	private static final String CUSTOM_HOSTID = "custom.hostid";

	private static final String ECLIPSE_CMD = System.getProperty(CMD);
	private static final String ECLIPSE_PRODUCT = System.getProperty(PRODUCT);
	private static final String ECLIPSE_APPLICATION = System
			.getProperty(APPLICATION);

	private final String eclipseCmd;
	private final String eclipseProduct;
	private final String eclipseApplication;

	public LicenseProductHelper() {
		this.eclipseCmd = System.getProperty(CMD);
		this.eclipseProduct = System.getProperty(PRODUCT);
		this.eclipseApplication = System.getProperty(APPLICATION);
	}

	public LmxStatus addHostIds(List<LmxHostid> hostIds,
			LicenseSettings settings) {
		if (isPropertyModified() && !isTestApplication(ECLIPSE_CMD)) {
			return LmxStatus.LMX_SUCCESS;
		}
		Map<String, String> ids = getIdsFromEclipseCmd();
		// The properties serve only as a fallback, so a command containing just -product leaves
		// eclipse.application unused.
		if (ids.isEmpty()) {
			addProductId(ids);
			addApplicationId(ids);
		}
		addCustomHostIdFromSettings(ids, settings);
		if (ids.isEmpty()) {
			return LmxStatus.LMX_SUCCESS;
		}
		// HashMap iteration gives no fixed order. Descriptions are the uppercased keys, for
		// example PRODUCT, ECLIPSE.PRODUCT or CUSTOM.HOSTID.
		for (Map.Entry<String, String> id : ids.entrySet()) {
			LmxHostid hostid = new LmxHostid();
			hostid.setHostidType(LmxHostidType.LMX_HOSTID_CUSTOM);
			hostid.setDescription(id.getKey().toUpperCase());
			hostid.setValue(id.getValue());
			hostIds.add(hostid);
		}
		return LmxStatus.LMX_SUCCESS;
	}

	// Compares the properties read at class load with those read when this instance was created
	private boolean isPropertyModified() {
		if (!Objects.equals(ECLIPSE_CMD, this.eclipseCmd)) {
			return true;
		}
		if (!Objects.equals(ECLIPSE_APPLICATION, this.eclipseApplication)) {
			return true;
		}
		if (!Objects.equals(ECLIPSE_PRODUCT, this.eclipseProduct)) {
			return true;
		}
		return false;
	}

	private Map<String, String> getIdsFromEclipseCmd() {
		Map<String, String> ids = new HashMap<>(2);

		if (this.eclipseCmd == null)
			return ids;
		Matcher matcher = PRODUCT_APP_PATTERN.matcher(this.eclipseCmd);
		// If an option repeats, the later match overwrites the earlier one under the same key.
		while (matcher.find()) {
			String id = matcher.group(1);
			if (id == null || id.isEmpty()) {
				continue;
			}
			String description = matcher.group(1).toUpperCase();
			String value = matcher.group(2);
			ids.put(description, value);
		}
		return ids;
	}

	private void addApplicationId(Map<String, String> ids) {
		if (this.eclipseApplication == null || this.eclipseApplication.trim().isEmpty())
			return;
		ids.put(APPLICATION, this.eclipseApplication);
	}

	private void addProductId(Map<String, String> ids) {
		if (this.eclipseProduct == null || this.eclipseProduct.trim().isEmpty()) 
			return;
		ids.put(PRODUCT, this.eclipseProduct);
	}

	private void addCustomHostIdFromSettings(Map<String, String> ids,
			LicenseSettings settings) {
		String customHostId = settings.getCustomHostId();
		if (customHostId == null || customHostId.trim().isEmpty()) {
			return;
		}
		ids.put(CUSTOM_HOSTID, customHostId);
	}

	// True if any -product/-application argument names a known test runner
	private boolean isTestApplication(String cmd) {
		// Checks every option occurrence in turn and returns true on the first value accepted by
		// any test pattern.
		Matcher matcher = PRODUCT_APP_PATTERN.matcher(cmd);
		while (matcher.find()) {
			String appId = matcher.group(2);
			for (Pattern testPattern : TEST_APP_PATTERN) {
				if (testPattern.matcher(appId).matches()) {
					return true;
				}
			}
		}
		return false;
	};

}
