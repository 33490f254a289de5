/*
 * Reads one entry of a parameter map and converts it to a requested type.
 */
package com.dorsadex.vds.sdk.nlp.component.util;

import java.util.Map;

/**
 * Typed access to parameter maps.
 */
public final class ParameterUtils {

    private ParameterUtils() {
    }

    /**
     * Returns the parameter as the given type; numbers and numeric strings are converted to the
     * requested number type, a class name to a {@link Class}.
     *
     * @return the value, or null when the parameter is absent
     * @throws IllegalArgumentException when the value can't be given as that type
     */
    public static <T> T getParameterAsType(Map<String, Object> parameters, String name, Class<T> type) {
        Object value = parameters.get(name);
        // A value that is already of the requested type is returned unchanged; an absent key and
        // an explicit null value both return null.
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        try {
            if (type == Integer.class) {
                // Number values are narrowed with intValue, so 3.9 becomes 3 and a too-large Long
                // wraps around; strings are trimmed and parsed, so " 42 " gives 42.
                return (T) Integer.valueOf(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
            }
            if (type == Long.class) {
                return (T) Long.valueOf(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
            }
            if (type == Double.class) {
                return (T) Double.valueOf(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
            }
            if (type == Boolean.class) {
                // Any string other than "true" in any case, such as "yes", becomes false rather
                // than raising an error.
                return (T) Boolean.valueOf(value.toString().trim());
            }
            if (type == String.class) {
                return (T) value.toString();
            }
            if (type == Class.class) {
                return (T) Class.forName(value.toString().trim());
            }
        } catch (NumberFormatException | ClassNotFoundException e) {
            throw new IllegalArgumentException(String.format("Parameter %s=%s is not of type %s.", name, value, type.getName()), e);
        }
        // Reached for a non-null value when the requested type is none of those handled above,
        // e.g. Float.
        throw new IllegalArgumentException(String.format("Parameter %s=%s is not of type %s.", name, value, type.getName()));
    }
}
