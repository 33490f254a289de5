/*
 * Holds no state between calls. Each call finds the search-class elements covering the focus
 * element, takes the first one, and counts the occurrences of the focus text in it. Only the
 * relation registered at init is needed beforehand.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Counts how many times the focus element text occurs in the text of the search element (for
 * example the Row) that covers it, as CellAnyAnnotationRepeatedInRowFE does for rows. Both texts
 * are trimmed; the feature is "FERISE_&lt;search class&gt;_&lt;focus text&gt;" with the count as value.
 */
@FeatureName(FocusElementRepeatedInSearchElementFE.FEATURE_NAME)
public class FocusElementRepeatedInSearchElementFE<S extends Element, F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "FERISE";
    private static final String UNDERSCORE = "_";

    /**
     * Its simple name enters the feature name, so two classes with the same simple name give the
     * same feature names.
     */
    private Class<S> searchClass;

    public FocusElementRepeatedInSearchElementFE(Class<S> searchClass) {
        this.searchClass = searchClass;
    }

    @OnInit
    public void init(CacheBuilder builder, Class<F> focusClass) {
        builder.bidirectional(focusClass, searchClass);
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        List<S> searchElements = document.findCovering(searchClass, element);
        // No covering search element means no feature at all, not a zero count.
        if (searchElements.isEmpty()) {
            return Collections.emptyList();
        }
        String text = element.getText().trim();
        // E.g. focus "USD" in row "USD 10 USD 20" gives 2; a blank focus text gives 0.
        int count = StringUtils.countMatches(searchElements.get(0).getText().trim(), text);
        // Name example: FERISE_Row_USD.
        return Collections.singletonList(new Feature(
                String.join(UNDERSCORE, FEATURE_NAME, searchClass.getSimpleName(), text), count));
    }
}
