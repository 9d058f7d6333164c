/*
 * Builds the ordered list of places to search for licenses: the working directory, a ".SYVILIA"
 * folder under the user home, then caller-supplied paths without duplicates, then an optional
 * server URL. Paths are kept without a trailing separator so that duplicate checks compare like
 * with like.
 */
package com.syvilia.licmgmt.internal.utils;

import com.google.common.collect.Lists;
import com.syvilia.licmgmt.ServerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PathUtils {
	public static final Boolean IGNORE_DEFAULT_PATHS = Boolean.FALSE;
	
	private static final String USER_HOME_SYVILIA_FOLDER = ".SYVILIA";
	
	public static List<String> getDefaultPaths() {
		if (IGNORE_DEFAULT_PATHS) {
			return Collections.emptyList();
		}
		String cwdPath = getCurrentWorkingDirectoryPath();
		String userHomePath = getUserHomePath();
		List<String> result = new ArrayList<>(4);
		if (cwdPath != null) { result.add(cwdPath); }
		// The home folder is left out when its string equals the working directory, so one
		// location is not listed twice.
		if (userHomePath != null && !userHomePath.equals(cwdPath)) { result.add(userHomePath); }
		return result;
	}
	
	public static String getCurrentWorkingDirectoryPath() {
		String result = new File("").getAbsolutePath();
		if (result != null && !result.isEmpty() && result.endsWith(File.separator)) { 
			result = result.substring(0, result.length() - File.separator.length()); 
		}
		return result;
	}
	
	public static String getUserHomePath() {
		String userHome = System.getProperty("user.home");
		if (userHome != null && !userHome.isEmpty()) {
			// Example: "/home/u" and "/home/u/" both give "/home/u/.SYVILIA".
			return userHome.endsWith(File.separator) ? userHome + USER_HOME_SYVILIA_FOLDER : userHome + File.separator + USER_HOME_SYVILIA_FOLDER;
		} else { 
			return null;
		}
	}
	
	/**
	 * Mutates and returns defaultPaths, so the caller must pass a modifiable list; null entries
	 * are dropped.
	 */
	public static List<String> appendAdditionalPathsWithoutDuplicates(List<String> defaultPaths, List<String> additionalLicensePaths) {
		if (additionalLicensePaths != null) {
			for (String path : additionalLicensePaths) { 
				if (path != null) {	
					if (path.endsWith(File.separator)) { path = path.substring(0, path.length() - File.separator.length()); }
					if (!defaultPaths.contains(path)) { defaultPaths.add(path); }
				}
			}
			return defaultPaths;
		} else {
			return defaultPaths;
		}
	}
	
	public static List<String> appendAdditionalPath(List<String> paths, String additionalPath) {
		if (additionalPath != null && !additionalPath.isEmpty()) {
			// Adds to a copy, so the caller's list stays unchanged; with no usable path the same
			// list instance comes back.
			LinkedList<String> pathsWithServer = Lists.newLinkedList(paths);
			pathsWithServer.add(additionalPath);
			return pathsWithServer;
		} else {
			return paths;
		}
	}
	
	public static String getServerPath(ServerSettings serverSettings) {
		// Null here makes getLicensePaths add no server entry.
		return (serverSettings != null && serverSettings != ServerSettings.NOT_AVAILABLE && serverSettings.isEnabled()) ? serverSettings.getServerUrl() : null;
	}
	
	public static List<String> getLicensePaths(List<String> defaultPaths, List<String> additionalLicensePaths, String serverUrl) {
		// Works on a copy so defaultPaths is untouched; the server URL goes last without a
		// duplicate check.
		List<String> resultPaths = Lists.newArrayList(defaultPaths);
		appendAdditionalPathsWithoutDuplicates(resultPaths, additionalLicensePaths);
		if (serverUrl != null && !serverUrl.isEmpty()) {			
			resultPaths.add(serverUrl);
		}
		return resultPaths;
	}
}
