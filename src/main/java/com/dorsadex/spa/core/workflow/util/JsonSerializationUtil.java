/*
 * Converts objects to and from JSON text with json-io; BaseTask reads its non-String parameters
 * through readObjectFromString.
 */
package com.dorsadex.spa.core.workflow.util;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonSerializationUtil {
    /**
     * Writer options built once in the static block; the field specifier map stays empty.
     */
    private static final Map<String, Object> ARGS = new HashMap<>();
    static {
        final Map<Class<?>, List<String>> fieldSpecifiers = new HashMap<>();
        ARGS.put("FIELD_SPECIFIERS", fieldSpecifiers);
    }

    private JsonSerializationUtil() {
    }

    public static String writeObjectToString(final Object object) {
        return JsonWriter.objectToJson(object, ARGS);
    }

    public static Object readObjectFromString(final String json) {
        final Map<String, Object> args = new HashMap<>();
        // Makes the reader throw rather than fall back when the JSON names a type it cannot load.
        args.put("FAIL_ON_UNKNOWN_TYPE", Boolean.TRUE);
        try (final JsonReader jsonReader = new JsonReader(json, args)) {
            return jsonReader.readObject();
        }
    }
}
