/*
 * Cleans extracted field values after prediction: it first deletes percent signs from the
 * invoice_taxes field, then strips whitespace before punctuation in every field, invoice_taxes
 * included.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation.processing;

import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.util.Optional;

public class PresentationPostProcessor implements Processor<IeDocument> {

    /**
     * Matches one or more whitespace characters only when a comma, period, colon, semicolon,
     * exclamation or question mark follows, so "Total , 12 ." becomes "Total, 12.".
     */
    private static final String WHITESPACES_BEFORE_PUNCTUATION_REGEX = "\\s+(?=[,.:;!?])";

    @Override
    public void process(IeDocument document) {
        // remove % from taxes (f.e. 27%)
        replaceFieldValue(document.findField("invoice_taxes"), "\\%");

        // normalize, remove whitespaces before punctuation
        removeWhitespacesBeforePunctuation(document);
    }

    /**
     * The second argument is a regex whose matches are deleted, so "27%" becomes "27"; an absent
     * field or a null value is left untouched.
     */
    private void replaceFieldValue(Optional<Field> optionalField, String replacement) {
        if (optionalField.isPresent()) {
            Field field = optionalField.get();
            String value = field.getValue();
            if (value != null) {
                field.setValue(value.replaceAll(replacement, ""));
            }
        }
    }

    private void removeWhitespacesBeforePunctuation(IeDocument document) {
        document.findFields().forEach(field -> {
            String dataValue = field.getValue();
            if (dataValue != null) {
                // Blank values and values with no matching punctuation pass through unchanged.
                field.setValue(dataValue.replaceAll(WHITESPACES_BEFORE_PUNCTUATION_REGEX, ""));
            }
        });
    }

}
