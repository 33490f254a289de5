/*
 * Holds a fixed version string and returns it on request.
 */
package com.dorsadex.ml;

public final class Version {
    private static final String VERSION = "10.1.0.6";

    public static String getVersion() {
        return VERSION;
    }

}
