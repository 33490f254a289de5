/*
 * Replaces the invoice_amount field with a freshly built one carrying only its name, score and
 * value.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

public class ReInsertProcessor implements Processor<IeDocument> {

    @Override
    public void process(IeDocument document) {
        document.findField("invoice_amount")
                .ifPresent(invoiceAmount -> {
                    // Removing before adding keeps a single invoice_amount field; anything else
                    // the old field held is not set on the new descriptor.
                    document.remove(invoiceAmount);
                    document.add(
                            Field.descriptor()
                                    .setName(invoiceAmount.getName())
                                    .setScore(invoiceAmount.getScore())
                                    .setValue(invoiceAmount.getValue()));
                });
    }

}
