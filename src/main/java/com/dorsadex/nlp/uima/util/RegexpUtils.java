/*
 * Keeps one process-wide cache of java.util.regex patterns keyed by flags and expression, and
 * builds on it helpers for replacement, whole-text matching and wrapped finders. Entries are never
 * removed, so each distinct expression stays compiled for the life of the class.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.util.regex.JavaPattern;
import com.dorsadex.nlp.uima.util.regex.Re2jPattern;
import com.dorsadex.nlp.uima.util.regex.RegexPattern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Regex helpers that compile each expression once and keep it for later calls.
 */
public final class RegexpUtils {

    /**
     * ConcurrentHashMap lets threads share the cache, and computeIfAbsent compiles a missing key
     * only once.
     */
    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private RegexpUtils() {
    }

    public static Pattern pattern(String regex) {
        return pattern(regex, 0);
    }

    /**
     * The compiled pattern for the regex and flags, compiled on first use.
     */
    public static Pattern pattern(String regex, int flags) {
        // The key joins flags and regex, so "a" with flags 0 and with flags 2 gives the keys "0:a"
        // and "2:a", two separate entries. An invalid regex throws PatternSyntaxException, and
        // nothing is stored for it.
        return PATTERNS.computeIfAbsent(flags + ":" + regex, key -> Pattern.compile(regex, flags));
    }

    /**
     * Same as String.replaceAll, with the pattern compiled once.
     */
    public static String replaceAll(String text, String regex, String replacement) {
        return pattern(regex).matcher(text).replaceAll(replacement);
    }

    /**
     * Same as String.matches: true when the whole text matches.
     */
    public static boolean matches(String text, String regex) {
        return pattern(regex).matcher(text).matches();
    }

    /**
     * A java.util.regex finder for the regex.
     */
    public static RegexPattern finder(String regex) {
        return new JavaPattern(pattern(regex));
    }

    /**
     * A linear-time re2j finder for the regex; expressions that re2j does not support (such as
     * lookarounds or back references) fall back to java.util.regex.
     */
    public static RegexPattern finderX(String regex) {
        // The re2j pattern is compiled anew on every call; only the fallback goes through the
        // cache.
        try {
            return new Re2jPattern(com.google.re2j.Pattern.compile(regex));
        } catch (com.google.re2j.PatternSyntaxException e) {
            // An expression re2j rejects is retried with java.util.regex, which still throws if
            // the expression is invalid there too.
            return finder(regex);
        }
    }
}
