/*
 * Single helper giving the name under which a statistics result reports an extracted field, read
 * directly from Field.getName.
 */
package com.dorsadex.vds.sdk.nlp.component.util;

import com.dorsadex.vds.sdk.api.nlp.model.Field;

/**
 * Helpers over extracted {@link Field}s.
 */
public final class FieldUtils {

    private FieldUtils() {
    }

    /**
     * The name a result reports for the field: the code of the field model that extracted it,
     * which the field carries as its name.
     */
    public static String resolveFieldName(Field field) {
        return field.getName();
    }
}
