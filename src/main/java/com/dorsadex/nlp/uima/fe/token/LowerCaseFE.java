/*
 * Turns a token's text into one lower-cased, trimmed feature named "LC", in two shapes: a ClearTK
 * feature whose value is the text, and an SDK feature whose name carries the text. The two extract
 * overloads share no state and differ only in input type and in where the text goes.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@FeatureName(LowerCaseFE.FEATURE_NAME)
public class LowerCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "LC";

    public LowerCaseFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // Trims before lower-casing, so "  Invoice\n" gives the value "invoice"; whitespace inside
        // the text is kept.
        Feature feature = new Feature(FEATURE_NAME, focusAnnotation.getCoveredText().trim().toLowerCase());
        return Collections.singletonList(feature);
    }

    /**
     * SDK form of the same feature: the lower-cased trimmed text goes into the name, e.g. "LC=invoice", with
     * weight 1.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + "=" + element.getText().trim().toLowerCase(), 1.0));
    }
}
