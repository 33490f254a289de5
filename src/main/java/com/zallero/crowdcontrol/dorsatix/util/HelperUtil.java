/*
 * Lists driver type names and maps two alias names to names in that list.
 */
package com.zallero.crowdcontrol.dorsatix.util;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class HelperUtil {
	
	private HelperUtil() {
	}

	public static final List<String> SUPPORTED_DRIVER_TYPES = 
			ImmutableList.of("phantomjs", "firefox", "chrome", "internet explorer", "desktop", "universal", "MicrosoftEdge");

	public static List<String> getDriversSelenium() {
		// Copied because SUPPORTED_DRIVER_TYPES is immutable. The result swaps "desktop" for
		// "autoit" and adds "edge", giving eight names.
		List<String> result = new ArrayList<>(SUPPORTED_DRIVER_TYPES);
		result.add("edge");
		result.remove("desktop");
		result.add("autoit");
		return result;
	}

	public static List<String> getDriversRobot() {
		List<String> result = new ArrayList<>(SUPPORTED_DRIVER_TYPES);
		result.add("edge");
		return result;
	}

	/**
	 * Maps "autoit" to "desktop" and "edge" to "MicrosoftEdge"; any other value, null included,
	 * comes back unchanged.
	 */
	public static String getDriverSynonym(String driverType) {
		if ("autoit".equals(driverType)) {
			return "desktop";
		} else if ("edge".equals(driverType)) {
			return "MicrosoftEdge";
		}

		return driverType;
	}
}
