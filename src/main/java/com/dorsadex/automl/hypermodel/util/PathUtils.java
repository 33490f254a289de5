/*
 * Turns Windows-style separators into forward slashes and passes null through unchanged.
 */
package com.dorsadex.automl.hypermodel.util;

public class PathUtils {

    private PathUtils() {}

    public static String escapeBackslashes(String path) {
        if (path != null) {
            return path.replace("\\", "/");
        } else {
            return path;
        }
    }
}
