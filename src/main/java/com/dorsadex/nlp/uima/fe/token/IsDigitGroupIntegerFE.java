/*
 * Reports whether an element's text yields a positive digit-group integer count from Utilities,
 * with matchToWholeString passed through. It does this in two forms: the Element API and the
 * legacy annotation API inherited through BaseFeatureExtractor.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;

@SuppressWarnings("serial")
@FeatureName(IsDigitGroupIntegerFE.FEATURE_NAME)
public class IsDigitGroupIntegerFE<F extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<F> {
    public static final String FEATURE_NAME = "IsDigitGroupInteger";

    /**
     * The outcome is carried in the feature name ("IsDigitGroupInteger=1" or "=0"), and both have
     * value 1, so they act as two indicator features.
     */
    private static Feature POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);
    private static Feature NEGATIVE_FEATURE = new Feature(FEATURE_NAME + "=0", 1);

    private boolean matchToWholeString;

    /**
     * Defaults to whole-string matching.
     */
    public IsDigitGroupIntegerFE() {
        super(FEATURE_NAME);
        this.matchToWholeString = true;
    }

    public IsDigitGroupIntegerFE(boolean matchToWholeString) {
        super(FEATURE_NAME);
        this.matchToWholeString = matchToWholeString;
    }

    @Override
    public Collection<Feature> extract(Document doc, F focusAnnotation) {
        // Any count above zero is positive; the text is passed untrimmed.
        return Collections.singletonList(0 < Utilities.getDigitGroupIntegerCountInString(focusAnnotation.getText(),
                matchToWholeString) ? POSITIVE_FEATURE : NEGATIVE_FEATURE);
    }

    /**
     * The legacy form over annotations: one feature, "1" when at least one integer group is found
     * in the untrimmed covered text, otherwise "0".
     */
    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document view, Annotation focus) {
        return Collections.singletonList(new org.cleartk.ml.Feature(FEATURE_NAME,
                (Utilities.getDigitGroupIntegerCountInString(focus.getCoveredText(), matchToWholeString) > 0 ? "1" : "0")));
    }
}
