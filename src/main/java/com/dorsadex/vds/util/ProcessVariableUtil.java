/*
 * Builds a process variable name by joining name and the extra parts with underscores, e.g.
 * join("a", "b", "c") gives "a_b_c"; name must be non-null.
 */
package com.dorsadex.vds.util;

import java.util.Objects;

public class ProcessVariableUtil {

    private ProcessVariableUtil() {
        // hide constructor
    }

    public static String join(String name, String... nameParts) {
        Objects.requireNonNull(name);

        String[] parts = new String[nameParts.length + 1];
        parts[0] = name;
        System.arraycopy(nameParts, 0, parts, 1, nameParts.length);
        return String.join("_", parts);
    }
}
