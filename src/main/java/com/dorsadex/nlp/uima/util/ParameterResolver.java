/*
 * Substitutes context values into parameter values one at a time. resolveParameters builds a new
 * map and leaves the input map unchanged.
 */
package com.dorsadex.nlp.uima.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Replaces "${name}" placeholders in parameter values with the values the context holds under those
 * names. Values that are not strings are returned as they are; unknown names stay in place.
 */
public final class ParameterResolver {

    private ParameterResolver() {
    }

    public static Object resolveParameter(Object value, Map<String, Object> context) {
        if (value instanceof String) {
            // Each call builds a new substitutor over the context, so no state is kept between
            // calls; the value found for a name is inserted as its string form.
            return new StrSubstitutor(context).replace((String) value);
        }
        return value;
    }

    public static Map<String, Object> resolveParameters(Map<String, Object> parameters, Map<String, Object> context) {
        // LinkedHashMap keeps the parameters in the input map's iteration order.
        Map<String, Object> resolved = new LinkedHashMap<>();
        parameters.forEach((name, value) -> resolved.put(name, resolveParameter(value, context)));
        return resolved;
    }
}
