/*
 * Holds a fixed version string and hands it out through a static getter.
 */
package com.dorsadex.ml;

public final class Version {

    private static final String VERSION = "9.3.0.7";

    public static String getVersion() {
        return VERSION;
    }
}
