/*
 * Emits one feature per focus annotation whose value is the covered text with surrounding
 * whitespace trimmed and then lowercased, so " ABC " and "abc" produce the same value "abc".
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
 * Feature extractor that transforms original text of the token into lower case
 *
 */
@Deprecated
public class LowerCaseFEDeprecated<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "LC";

    public LowerCaseFEDeprecated() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusTokenAnnotation) throws FeatureExtractorException {
        // toLowerCase() without a Locale follows the JVM default locale, so letters such as 'I'
        // may map differently under different locale settings.
        return Collections.singletonList(new Feature(FEATURE_NAME,
                focusTokenAnnotation.getCoveredText().trim().toLowerCase()));
    }
}
