package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.validator.routines.checkdigit.CUSIPCheckDigit;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * CUSIP FE should identify is annotation text are CUSIP or not
 * The feature type is simple String with values 'true' and 'false',
 *
 * CUSIP id composed with 9 characters. But there are some non standard
 * variant of this identifier like CUSIP + '-'. In this case extractor
 * remove '-' characters from original CUSIP. In all cases then CUSIP length is not equal 9
 * feature will contain value false
 */
public class CusipFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "CUSIP";

    public CusipFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        String text = annotation.getCoveredText();
        return Collections.singletonList(new Feature(FEATURE_NAME, validateCusip(text)));
    }

    /**
     * Returns the string "true" or "false", never null. The text is not trimmed, so a leading
     * space makes a nine-digit id fail.
     */
    private static String validateCusip(String id) {
        CUSIPCheckDigit cusipValidator = new CUSIPCheckDigit();
        // A nine-character text is checked as is, even if it contains dashes. Dashes are stripped
        // only otherwise, e.g. a ten-character "12345-6789" is checked as "123456789".
        if (id.length() == 9) {
            return String.valueOf(cusipValidator.isValid(id));
        } else if (id.replaceAll("[-]", "").length() == 9) {
            return String.valueOf(cusipValidator.isValid(id.replaceAll("[-]", "")));
        } else return "false";
    }
}
