/*
 * Converts loosely typed parameter values into booleans, longs, integers, doubles and string
 * lists. Null maps to the default, an empty Optional or an empty list. An unsupported type or an
 * unparsable string throws IllegalArgumentException.
 */
package com.dorsadex.nlp.uima.workflow.util;

import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class ParameterConvertionUtils {
    /**
     * This message is shared by the three numeric converters; %s takes the class name of the
     * rejected value.
     */
    private static final String ERROR_MESSAGE = "Expected string/long/integer/double but value of %s was passed";

    private ParameterConvertionUtils() {
    }

    public static boolean getAsBoolean(final Object parameter, final boolean defaultValue) {
        boolean result = defaultValue;
        if (parameter != null) {
            if (parameter instanceof Boolean) {
                result = (Boolean) parameter;
            } else if (parameter instanceof String) {
                // parseBoolean is true only for "true" in any letter case, so "yes" or "1" give
                // false rather than the default.
                result = Boolean.parseBoolean((String) parameter);
            } else {
                throw new IllegalArgumentException(
                        String.format("Expected string/boolean but value of %s was passed",
                                parameter.getClass().getName()));
            }
        }
        return result;
    }

    /**
     * Integer, Long, Double and numeric strings are accepted; other Number types such as Float or
     * BigDecimal reach the final branch and throw.
     */
    public static Optional<Long> getAsLong(final Object parameter) {
        if (parameter == null) {
            return Optional.empty();
        }
        if (parameter instanceof Integer) {
            return Optional.of((long) (int) parameter);
        } else if (parameter instanceof Long) {
            return Optional.of((Long) parameter);
        } else if (parameter instanceof String) {
            try {
                // Strings go through double first, so "3.9" and "1e3" are accepted and give 3 and
                // 1000 by truncation toward zero.
                Double parameterAsDouble = Double.valueOf((String) parameter);
                return Optional.of(parameterAsDouble.longValue());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Could not convert %s to long.", parameter), e);
            }
        } else if (parameter instanceof Double) {
            // Truncates toward zero, so -2.7 becomes -2.
            return Optional.of(((Double) parameter).longValue());
        } else {
            throw new IllegalArgumentException(String.format(ERROR_MESSAGE, parameter.getClass().getName()));
        }
    }

    public static Optional<Integer> getAsInteger(final Object parameter) {
        if (parameter == null) {
            return Optional.empty();
        }
        if (parameter instanceof Integer) {
            return Optional.of((int) parameter);
        } else if (parameter instanceof Long) {
            // intValue keeps the low 32 bits, so 2147483648L becomes -2147483648.
            return Optional.of(((Long) parameter).intValue());
        } else if (parameter instanceof String) {
            try {
                double parameterAsDouble = Double.parseDouble((String) parameter);
                // The cast saturates, so "1e10" gives 2147483647 and "NaN" gives 0.
                return Optional.of((int) parameterAsDouble);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Could not convert %s to int.", parameter), e);
            }
        } else if (parameter instanceof Double) {
            // Saturates the same way as the string branch, so 3.0e9 gives 2147483647.
            return Optional.of(((Double) parameter).intValue());
        } else {
            throw new IllegalArgumentException(String.format(ERROR_MESSAGE, parameter.getClass().getName()));
        }
    }

    public static Optional<Double> getAsDouble(final Object parameter) {
        if (parameter == null) {
            return Optional.empty();
        }

        // Strings are tried first; the other branches only widen or unbox, so no precision is lost
        // for Integer values.
        if (parameter instanceof String) {
            try {
                return Optional.of(Double.valueOf((String) parameter));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Could not convert %s to double.", parameter), e);
            }
        } else if (parameter instanceof Long) {
            return Optional.of(((Long) parameter).doubleValue());
        } else if (parameter instanceof Integer) {
            return Optional.of(((Integer) parameter).doubleValue());
        } else if (parameter instanceof Double) {
            return Optional.of((Double) parameter);
        } else {
            throw new IllegalArgumentException(String.format(ERROR_MESSAGE, parameter.getClass().getName()));
        }
    }

    public static List<String> getAsListOfStrings(final Object parameter) {
        if (parameter == null) {
            return Collections.emptyList();
        }
        // A string is parsed as JSON through JsonSerializationUtil and cast to a list. Neither
        // branch checks that the elements really are strings.
        return parameter instanceof String
                ? (List<String>) JsonSerializationUtil.readObjectFromString((String) parameter)
                : (List<String>) parameter;
    }
}
