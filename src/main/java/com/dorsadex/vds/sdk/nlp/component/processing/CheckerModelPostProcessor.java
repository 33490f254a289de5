/*
 * Removes from the document every field the checker model marked incorrect, leaving all other
 * fields as they are.
 */
package com.dorsadex.vds.sdk.nlp.component.processing;

import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the extracted fields that the checker model judged incorrect: those whose
 * {@value #VALIDATION_RESULT} attribute is "incorrect". Fields the checker did not judge stay.
 */
public class CheckerModelPostProcessor implements Processor<IeDocument> {

    public static final String VALIDATION_RESULT = "validation-result";
    public static final String INCORRECT = "incorrect";

    @Override
    public void process(IeDocument document) {
        // Iterates over a copy, so removing fields from the document cannot disturb the loop.
        List<Field> fields = new ArrayList<>(document.findFields());
        for (Field field : fields) {
            // The constant goes first, so a field without the attribute compares as not equal
            // instead of failing.
            if (INCORRECT.equals(field.getAttributes().get(VALIDATION_RESULT))) {
                document.remove(field);
            }
        }
    }
}
