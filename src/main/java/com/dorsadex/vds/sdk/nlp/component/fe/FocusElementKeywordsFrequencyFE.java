/*
 * Counting variant of the keyword features: it reuses the parent's search text, keywords and
 * feature naming, but its feature value is the number of occurrences of the keyword.
 */
package com.dorsadex.vds.sdk.nlp.component.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Like {@link FocusElementKeywordsFE}, but the feature {@code KwrdFrInAnn_<keyword>_<S_CLASS_NAME>} has the number of
 * times the keyword appears in the search element as its value.
 */
@FeatureName(FocusElementKeywordsFrequencyFE.FEATURE_NAME)
public class FocusElementKeywordsFrequencyFE<S extends Element, F extends Element> extends FocusElementKeywordsFE<S, F> {

    public static final String FEATURE_NAME = "KwrdFrInAnn";

    public FocusElementKeywordsFrequencyFE(Collection<String> keywords, Class<S> searchClass, boolean isCaseSensitive) {
        super(keywords, searchClass, isCaseSensitive);
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        String text = getSearchText(document, element);
        if (text == null) {
            return Collections.emptyList();
        }
        List<Feature> features = new ArrayList<>();
        for (String keyword : getKeywords()) {
            // countMatches counts non-overlapping occurrences from left to right, so "aa" in
            // "aaaaa" counts 2.
            int numOfMatches = StringUtils.countMatches(text, keyword);
            if (numOfMatches > 0) {
                // Keywords that never occur give no feature rather than a zero-valued one.
                features.add(new Feature(getFeatureName(FEATURE_NAME, keyword), numOfMatches));
            }
        }
        return features;
    }
}
