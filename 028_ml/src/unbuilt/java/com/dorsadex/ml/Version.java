/*
 * Supplies a constant version string through one static getter.
 */
package com.dorsadex.ml;

public final class Version {
    private static final String VERSION = "9.3.0.9";

    public static String getVersion() {
        return VERSION;
    }
}
