/*
 * Rewrites the invoice_date field through a shared date normalizer, using the field's text when
 * its value is blank. Documents without that field are left as they are.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.api.nlp.processing.ProcessingException;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.CompositeNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DateFormatNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.OcrErrorsDateNormalizer;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class NormalizerProcessor implements Processor<IeDocument> {

    /**
     * Static and shared by every instance and call; it combines the OCR-error date normalizer with
     * a date-format normalizer built with default builder settings.
     */
    private static final Normalizer DATE_NORMALIZER = new CompositeNormalizer(
            new OcrErrorsDateNormalizer(),
            new DateFormatNormalizer.Builder().build()
    );

    @Override
    public void process(IeDocument document) throws ProcessingException {
        Optional<Field> field = document.findField("invoice_date");
        field.ifPresent(present -> applyNormalizer(present, DATE_NORMALIZER));
    }

    private void applyNormalizer(Field field, Normalizer normalizer) {
        String date = field.getValue();
        // isBlank treats null, empty and whitespace-only values alike, so any of them falls back
        // to the raw text.
        if (StringUtils.isBlank(date)) {
            date = field.getText();
        }
        // The normalizer still runs when the text is blank too, and its result replaces the value.
        field.setValue(normalizer.normalize(date));
    }

}
