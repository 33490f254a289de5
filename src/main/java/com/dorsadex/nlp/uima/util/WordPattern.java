/*
 * Wraps the caller's regex in lookarounds and compiles it anew on each call, with no cache.
 */
package com.dorsadex.nlp.uima.util;

import java.util.regex.Pattern;

/**
 * Compiles a regex that only matches whole words: a match may neither start right after nor end
 * right before a letter or digit. The groups of the regex keep their numbers.
 */
public final class WordPattern {

    private WordPattern() {
    }

    public static Pattern compile(String regex) {
        return compile(regex, 0);
    }

    public static Pattern compile(String regex, int flags) {
        // The non-capturing group keeps any alternation inside the bounds. For example, "cat" is
        // found in "cat." but not in "cats" or "2cat".
        return Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + regex + ")(?![\\p{L}\\p{N}])", flags);
    }
}
