/*
 * Helpers for parameter sweeping: serialize a parameter map to JSON, wrap any value as a list, and
 * flatten a dimension's parameter values.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.cedarsoftware.util.io.JsonWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ParameterSpaceUtil {
    private ParameterSpaceUtil() {
    }

    /**
     * Any failure from the JSON writer is rethrown unchecked with the cause attached.
     */
    public static String serializeParametersToJson(Map<String, Object> parameters) {
        try {
            return JsonWriter.objectToJson(parameters);
        } catch (Exception e) {
            throw new RuntimeException("Error occurred during workflow parameters serialization", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> wrapAsList(Object obj) {
        if (obj == null) {
            return Collections.emptyList();
        } else if (obj instanceof List) {
            return (List<T>) obj;
        } else {
            return (List<T>) Arrays.asList(obj);
        }
    }

    /**
     * List values are flattened one level: [1, 2] and 3 give [1, 2, 3], while a null value is
     * added as a null element.
     */
    public static List<Object> getAllValues(Dimension dimension) {
        List<Object> values = new ArrayList<>();
        for (Parameter parameter : dimension.getParameters()) {
            Object value = parameter.getValue();
            if (value instanceof List) {
                values.addAll((List<?>) value);
            } else {
                values.add(value);
            }
        }
        return values;
    }

}
