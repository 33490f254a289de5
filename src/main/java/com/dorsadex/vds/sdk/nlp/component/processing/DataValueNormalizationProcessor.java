/*
 * Normalizes the whitespace of every extracted field's value and copies the result into both the
 * value and the data-value attribute.
 */
package com.dorsadex.vds.sdk.nlp.component.processing;

import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the value of every extracted field into its "data-value" attribute, with whitespace runs
 * made single spaces and the ends trimmed, so the tagged output carries the normalized value.
 */
public class DataValueNormalizationProcessor implements Processor<IeDocument> {

    public static final String DATA_VALUE = "data-value";

    @Override
    public void process(IeDocument document) {
        for (Field field : document.findFields()) {
            // A field without a value falls back to its text; a field with neither is left
            // untouched.
            String value = field.getValue() == null ? field.getText() : field.getValue();
            if (value != null) {
                // "  12\n 500 " becomes "12 500", and the same string goes into both the value and
                // the attribute.
                String normalized = StringUtils.normalizeSpace(value);
                field.setValue(normalized);
                field.getAttributes().put(DATA_VALUE, normalized);
            }
        }
    }
}
