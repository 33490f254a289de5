package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class IsFirstCharacterDigitFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "isDigit";

    public IsFirstCharacterDigitFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        String value = focus.getCoveredText();
        // Blank or null text gives no feature. The first character is not trimmed, so " 5" yields
        // 0, and Character.isDigit also accepts non-ASCII digits.
        if (StringUtils.isNotBlank(value)) {
            boolean isDigit = Character.isDigit(value.charAt(0));
            return Collections.singletonList(new Feature(FEATURE_NAME, (isDigit ? "1" : "0")));
        } else {
            return Collections.emptyList();
        }
    }
}
