/*
 * Appends one fixed field to every document it processes, whatever the document already holds.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.math.BigDecimal;

public class AddFieldProcessor implements Processor<IeDocument> {

    @Override
    public void process(IeDocument document) {
        // The new field has name manual-test-tag, score 10 and value "100500".
        document.add(Field.descriptor().setName("manual-test-tag").setScore(BigDecimal.TEN).setValue("100500"));
    }

}
