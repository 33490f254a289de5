/*
 * Keyword presence features for a focus element. The constructor normalizes the keywords once. For
 * each focus element, extract gets the normalized text of the chosen search element through
 * getSearchText and emits a feature for every keyword that occurs as a substring. The subclass
 * reuses getSearchText, getKeywords and getFeatureName, changing only how matches are counted.
 */
package com.dorsadex.vds.sdk.nlp.component.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Looks for the given keywords in the text of the search element of the focus element: the focus element itself when
 * it is of the search class, else the first search element covering it, else the first one inside it. Every keyword
 * found gives the feature {@code KwrdInAnn_<keyword>_<S_CLASS_NAME>} with value 1.
 *
 * @param <S> type of the element whose text is searched
 * @param <F> type of the focus element
 */
@FeatureName(FocusElementKeywordsFE.FEATURE_NAME)
public class FocusElementKeywordsFE<S extends Element, F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "KwrdInAnn";

    /**
     * A set of normalized keywords, so when matching ignores case, "Total" and "TOTAL" collapse
     * into one keyword.
     */
    private final Set<String> keywords;
    private final Class<S> searchClass;
    private final boolean isCaseSensitive;

    public FocusElementKeywordsFE(Collection<String> keywords, Class<S> searchClass, boolean isCaseSensitive) {
        this.searchClass = searchClass;
        this.isCaseSensitive = isCaseSensitive;
        // normalize reads isCaseSensitive, so that field must be assigned before this line.
        this.keywords = keywords.stream().map(this::normalize).collect(Collectors.toSet());
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        String text = getSearchText(document, element);
        if (text == null) {
            return Collections.emptyList();
        }
        List<Feature> features = new ArrayList<>();
        for (String keyword : keywords) {
            // Plain substring test, so the keyword "tax" also matches the text "taxable".
            if (text.contains(keyword)) {
                features.add(new Feature(getFeatureName(FEATURE_NAME, keyword), 1D));
            }
        }
        return features;
    }

    protected Set<String> getKeywords() {
        return keywords;
    }

    /**
     * Example: prefix "KwrdInAnn", keyword "total" and search class Line give
     * "KwrdInAnn_total_Line".
     */
    protected String getFeatureName(String prefix, String keyword) {
        return String.join("_", prefix, keyword, searchClass.getSimpleName());
    }

    /**
     * The trimmed text of the search element, lower cased when the search is case insensitive; null when there is no
     * search element.
     */
    protected String getSearchText(Document document, F element) {
        Element searchElement;
        if (searchClass.isInstance(element)) {
            searchElement = element;
        } else {
            // A covering element is preferred; elements inside the focus are only tried when none
            // covers it, and in each case the first in list order is used.
            List<S> found = document.findCovering(searchClass, element);
            if (found.isEmpty()) {
                found = document.findCovered(searchClass, element);
            }
            searchElement = found.isEmpty() ? null : found.get(0);
        }
        // Only the text is trimmed; keywords keep their inner and outer spaces, so a keyword with
        // a trailing space can only match before another character.
        return searchElement == null ? null : normalize(searchElement.getText().trim());
    }

    private String normalize(String text) {
        return isCaseSensitive ? text : text.toLowerCase();
    }
}
