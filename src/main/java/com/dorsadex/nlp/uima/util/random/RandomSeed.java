/*
 * Supplies one shared seed value, read fresh from the system properties on every call.
 */
package com.dorsadex.nlp.uima.util.random;

/**
 * The seed every random generator of the training code starts from, so that runs repeat.
 * The system property "randomSeed" overrides the default.
 */
public final class RandomSeed {

    public static final String PROPERTY_RANDOM_SEED = "randomSeed";
    public static final long DEFAULT_SEED = 42L;

    private RandomSeed() {
    }

    public static long get() {
        // Long.getLong falls back to 42 both when the property is absent and when its value is not
        // a parsable long.
        return Long.getLong(PROPERTY_RANDOM_SEED, DEFAULT_SEED);
    }
}
