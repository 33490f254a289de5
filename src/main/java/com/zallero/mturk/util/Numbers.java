/*
 * Guava functions that parse strings into Long or Double, passing null through as null.
 */
package com.zallero.mturk.util;

import com.google.common.base.Function;

/**
 * Common utility methods for numbers
 */
public class Numbers {
    private Numbers() {
    }

    public static final Function<String, Long> TO_LONG = new Function<String, Long>() {
        @Override
        public Long apply(final String string) {
            // Non-numeric text makes Long.valueOf throw NumberFormatException; decimals such as
            // "1.5" also fail here.
            return (string != null) ? Long.valueOf(string) : null;
        }
    };

    public static final Function<String, Double> TO_DOUBLE = new Function<String, Double>() {
        @Override
        public Double apply(final String string) {
            return (string != null) ? Double.valueOf(string) : null;
        }
    };
}
