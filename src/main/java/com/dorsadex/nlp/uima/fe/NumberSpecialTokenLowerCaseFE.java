/*
 * Turns covered text into a lower-case shape in which digits become 1 and number-like runs become
 * _NUM_, and emits it as one string feature. The legacy extract returns a ClearTK feature valued
 * with that text. The SDK extract puts the text into the name with weight 1.0.
 * FeatureExtractorAdapter.adaptLegacyFeatureExtractor returns this class unwrapped because it
 * implements the SDK interface.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.nlp.uima.util.RegexpUtils;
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

@FeatureName(NumberSpecialTokenLowerCaseFE.FEATURE_NAME)
public class NumberSpecialTokenLowerCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "lowcase-numbertoken" +"[0]";

    public NumberSpecialTokenLowerCaseFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {

        String text = annotation.getCoveredText().toLowerCase();

        // Digits are flattened first: "Total 2,345.67" becomes "total 1,111.11", and the next
        // pattern replaces the number run to give "total _NUM_".
        text = RegexpUtils.replaceAll(text, "[0-9]", "1");
        text = RegexpUtils.replaceAll(text, "\\b[\\d,]+\\.?\\d*\\b", "_NUM_");
        return Collections.singletonList(new Feature(getName(), text));
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        String text = RegexpUtils.replaceAll(element.getText().toLowerCase(), "[0-9]", "1");
        text = RegexpUtils.replaceAll(text, "\\b[\\d,]+\\.?\\d*\\b", "_NUM_");
        // The name and the text are joined as name=text with weight 1.0, the same form
        // FeatureExtractorAdapter gives a legacy feature with a non-Double value.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + "=" + text, 1.0));
    }
}
