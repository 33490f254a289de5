/*
 * Emits one feature per annotation holding its covered text lower-cased, with every character
 * outside a to z removed.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * AlpLC - AlphaLowerCase
 * Lower cases text of the annotation
 * Keeps only alpha chars
 */
@Deprecated
public class AlphaLowerCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "AlpLC";

    public AlphaLowerCaseFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // Non-ASCII letters are dropped too, so "Élan-2" yields "lan". Text without ASCII letters
        // still yields a feature, with an empty value.
        return Collections.singletonList(new Feature(getName(),
                annotation.getCoveredText().toLowerCase().replaceAll("[^a-z]", "").trim()));

    }
}
