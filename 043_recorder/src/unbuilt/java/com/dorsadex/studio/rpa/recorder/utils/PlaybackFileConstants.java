package com.dorsadex.studio.rpa.recorder.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stores constants from playback properties file in string/list/set format.
 */
public final class PlaybackFileConstants {
    /**
     * The pipe is a regex metacharacter, so it is escaped to split on the literal character.
     */
    private static final Pattern REGEX = Pattern.compile("\\|");

    private PlaybackFileConstants() {
    }

    /**
     * Loaded once when the class initializes. A missing playback-file bundle throws
     * MissingResourceException there.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle("playback-file");
    public static final String rpae_variables_block = "rpae_variables_block";
    public static final String rpae_variables_element = "rpae_variables_element";
    public static final String rpae_actionflow_block = "rpae_actionflow_block";
    public static final String rpae_actionflow_element = "rpae_actionflow_element";
    public static final String rpae_actionflow_dummies = "rpae_actionflow_dummies";
    public static final String rpae_actionflow_fixed = "rpae_actionflow_fixed";
    public static final String rpae_actionflow_xsitype = "rpae_actionflow_xsitype";

    /**
     * Will return an empty String if there is no value for the key
     */
    public static String getString(String key) {
        return resources.containsKey(key) ? resources.getString(key) : "";
    }

    /**
     * This method will return a list of elements split using "|" as a separator
     */
    public static List<String> getList(String key) {
        List<String> result = new ArrayList<>();
        // A missing key gives an empty mutable list. Trailing empty items are dropped, so "a|b|"
        // yields two elements.
        if (resources.containsKey(key))
            result.addAll(Arrays.asList(REGEX.split(resources.getString(key))));
        return result;
    }

    /**
     * This method will return a Set of elements split using "|" as a separator
     */
    public static Set<String> getSet(String key) {
        Set<String> result = new HashSet<>();
        // Duplicates collapse and order is lost. A missing key gives an empty set.
        if (resources.containsKey(key))
            result.addAll(Arrays.asList(REGEX.split(resources.getString(key))));
        return result;
    }
}
