package com.dorsadex.ml;

public final class Version {

    private static final String CORE_VERSION = "10.2.4.25";
    /**
     * The project version always equals the core version.
     */
    private static final String PROJECT_VERSION = CORE_VERSION;

    /**
     * The library version, the same as the core version.
     */
    public static String getVersion() {
        return CORE_VERSION;
    }

    public static String getCoreVersion() {
        return CORE_VERSION;
    }

    public static String getProjectVersion() {
        return PROJECT_VERSION;
    }
}
