/*
 * Holds one constant version string and returns it unchanged from a static getter.
 */
package com.dorsadex.ml;

public final class Version {
    private static final String VERSION = "10.1.6.1";

    public static String getVersion() {
        return VERSION;
    }
}
