package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Is token starts with capital char.
 */
public class IsFirstCharacterUpperCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "Upp";

    /**
     * Built once in the constructor and returned on every call.
     */
    private Feature positiveFeature;
    private Feature negativeFeature;

    public IsFirstCharacterUpperCaseFE() {
        super(FEATURE_NAME);
        positiveFeature = new Feature(FEATURE_NAME, "1");
        negativeFeature = new Feature(FEATURE_NAME, "0");
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        String value = focus.getCoveredText();
        // Blank or null text gives no feature. The first character is not trimmed, so " Abc"
        // yields 0. Character.isUpperCase covers Unicode, not just A–Z.
        if (StringUtils.isNotBlank(value)) {
            boolean isUpperCase = Character.isUpperCase(value.charAt(0));
            return Collections.singletonList(isUpperCase ? positiveFeature : negativeFeature);
        } else {
            return Collections.emptyList();
        }
    }
}
