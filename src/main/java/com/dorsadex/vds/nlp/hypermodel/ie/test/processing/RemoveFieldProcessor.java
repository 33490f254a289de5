/*
 * Deletes the invoice_taxes field when present; other fields stay.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

public class RemoveFieldProcessor implements Processor<IeDocument> {

    @Override
    public void process(IeDocument document) {
        // The remove call is made through the Document type.
        document.findField("invoice_taxes").ifPresent(((Document) document)::remove);
    }

}
