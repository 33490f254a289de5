/*
 * Emits exactly one feature, named X1xN3, whose value is what PatternsUtils.getX1xN3Pattern
 * returns for the annotation's covered text.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
public class CharPatternX1xN3FE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "X1xN3";

    public CharPatternX1xN3FE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // Trimming first means leading or trailing whitespace in the covered span never changes
        // the value.
        return Collections.singletonList(new Feature(FEATURE_NAME, PatternsUtils.getX1xN3Pattern(annotation.getCoveredText().trim())));
    }
}
