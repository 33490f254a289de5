package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CoveredTextLengthFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    private static final String FEATURE_NAME = "Length";

    public CoveredTextLengthFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // The name combines "Length" with the runtime class simple name, so subtypes give
        // different names; the value is the span in characters, e.g. begin 10 and end 14 give 4.
        return Collections.singletonList(new Feature(Feature.createName(FEATURE_NAME, annotation.getClass().getSimpleName()), annotation.getEnd() - annotation.getBegin()));
    }
}
