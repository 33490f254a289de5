/*
 * Feature extractor yielding one feature, named TTxt, whose value is the focus annotation's
 * covered text with leading and trailing whitespace removed; for example, "  Total " becomes
 * "Total".
 */
package com.dorsadex.vds.nlp.fe;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class TrimmedCoveredTextFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "TTxt";

    public TrimmedCoveredTextFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T annotation) throws FeatureExtractorException {
        return Collections.singletonList(new Feature(FEATURE_NAME, annotation.getCoveredText().trim()));
    }

}
