/*
 * Flags a token with "SgZip" = "1" when its trimmed text is exactly six digits, and returns no
 * feature otherwise.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
public class SingaporePostalCodeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "SgZip";

    public SingaporePostalCodeFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String coveredText = focusAnnotation.getCoveredText();
        String trimmed = coveredText.trim();
        // String.matches needs the whole string to fit and inner spaces are not removed, so
        // "123456" matches while "1234567" or "123 456" do not.
        if (trimmed.matches("\\d{6}")) {
            Feature feature = new Feature(getName(), "1");
            return Collections.singletonList(feature);
        } else {
            return Collections.emptyList();
        }
    }
}
