/*
 * Adds two attributes to the invoice_taxes_amount field when it is present and does nothing
 * otherwise.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

public class ChangeAttrsProcessor implements Processor<IeDocument> {

    @Override
    public void process(IeDocument document) {
        document.findField("invoice_taxes_amount").ifPresent(field -> {
            // Both values are stored as strings, including the number "3".
            field.getAttributes().put("tabnumber", "100500");
            field.getAttributes().put("tagorder", "3");
        });
    }

}
