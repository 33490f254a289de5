/*
 * Looks up a field's configured type by asking its owning document, which must be an
 * AutoMLIeDocument, for the info under the field's name, and treats a field without info as TEXT.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.Optional;

public final class FieldUtils {

    private FieldUtils() {
    }

    public static FieldType getFieldTypeByField(Field field) {
        Optional<FieldInfo> fieldInfo = ((AutoMLIeDocument) field.getDocument()).getFieldInfo(field.getName());
        return fieldInfo.isPresent() ? fieldInfo.get().getType() : FieldType.TEXT;
    }
}
