/*
 * Caches compiled patterns in a static ConcurrentHashMap keyed by flags and regex; entries are
 * never removed.
 */
package com.dorsadex.vds.sdk.nlp.component.annotator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Shares compiled {@link Pattern}s between annotators: a regex with the same flags is compiled once.
 */
public final class PatternCache {

    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private PatternCache() {
    }

    public static Pattern getPattern(String regex) {
        return getPattern(regex, 0);
    }

    public static Pattern getPattern(String regex, int flags) {
        // Regex "a" with flags 0 and with Pattern.CASE_INSENSITIVE gives keys "0:a" and "2:a". A
        // regex that fails to compile throws and leaves no entry.
        return PATTERNS.computeIfAbsent(flags + ":" + regex, key -> Pattern.compile(regex, flags));
    }
}
