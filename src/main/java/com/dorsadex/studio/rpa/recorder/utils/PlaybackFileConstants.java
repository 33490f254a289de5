/*
 * Reads keyed values from the "playback-file" resource bundle, which is loaded once when the class
 * initializes, and returns each value as a string, a list or a set split on '|'.
 */
package com.dorsadex.studio.rpa.recorder.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

public final class PlaybackFileConstants {

	/**
	 * The pipe is escaped so it is matched literally, not as regex alternation.
	 */
	private static final Pattern REGEX = Pattern.compile("\\|");

	public static final String rpae_variables_block = "rpae_variables_block";
	public static final String rpae_variables_element = "rpae_variables_element";

	public static final String rpae_settings_block = "rpae_settings_block";
	public static final String rpae_settings_element = "rpae_settings_element";

	public static final String rpae_actionflow_block = "rpae_actionflow_block";
	public static final String rpae_actionflow_element = "rpae_actionflow_element";
	public static final String rpae_actionflow_dummies = "rpae_actionflow_dummies";
	public static final String rpae_actionflow_fixed = "rpae_actionflow_fixed";
	public static final String rpae_actionflow_xsitype = "rpae_actionflow_xsitype";

	/**
	 * If the bundle cannot be found, getBundle throws MissingResourceException and the class fails
	 * to initialize.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle("playback-file");

	private PlaybackFileConstants() {
	}
	
	/**
	 * A missing key yields an empty string rather than an exception.
	 */
	public static String getString(final String key) {
		return resources.containsKey(key) ? resources.getString(key) : "";
	}
	
	/**
	 * Returns a new mutable list that is empty for a missing key; "a|b|a|" gives [a, b, a] because
	 * split drops trailing empty strings.
	 */
	public static List<String> getList(final String key) {
		List<String> result = new ArrayList<>();
		if (resources.containsKey(key)) {
			result.addAll(Arrays.asList(REGEX.split(resources.getString(key))));
		}
		return result;
	}
	
	/**
	 * Same split as getList, but duplicates collapse with no order, so "a|b|a" gives {a, b}.
	 */
	public static Set<String> getSet(final String key) {
		Set<String> result = new HashSet<>();
		if (resources.containsKey(key)) {
			result.addAll(Arrays.asList(REGEX.split(resources.getString(key))));
		}
		return result;
	}

}
