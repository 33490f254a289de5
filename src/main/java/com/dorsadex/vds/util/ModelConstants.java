/*
 * Holds the regex model ids use: lowercase letters, digits, dot, underscore, hyphen.
 */
package com.dorsadex.vds.util;

public final class ModelConstants {

    public static final String MODEL_ID_VALIDATION_PATTERN = "[a-z0-9._-]+";

    private ModelConstants() {
        // utility class
    }
}
