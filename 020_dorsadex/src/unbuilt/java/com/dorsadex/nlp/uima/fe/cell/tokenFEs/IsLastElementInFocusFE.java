/*
 * Marks, for each search-class element in a document, the last focus element found covered by it
 * or covering it, and gives that focus element one feature of value 1.0. init creates the
 * per-document map and registers cache lookups in both directions. documentStart fills the map,
 * extract only reads it, and documentComplete empties it, so these calls must run in that order
 * for each document.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FeatureName("IsLastInFocus")
public class IsLastElementInFocusFE<SEARCH extends Element, FOCUS extends Element> implements FeatureExtractor<FOCUS> {
    public static final String FEATURE_NAME = "IsLastInFocus";
    private static final String UNDERSCORE = "_";
    private Class<SEARCH> searchClass;
    /**
     * Holds only focus elements that came last for at least one search element. If two search
     * elements share the same last focus element, the second put overwrites the entry with an
     * equal feature.
     */
    private Map<FOCUS, List<Feature>> focusElementFeatures;

    public IsLastElementInFocusFE(Class<SEARCH> searchClass) {
        this.searchClass = searchClass;
    }

    @OnInit
    public void init(CacheBuilder cacheBuilder, Class<FOCUS> focusClass) {
        this.focusElementFeatures = new HashMap<>();
        // Lookups are registered both ways because the finder used in documentStart can return
        // focus elements on either side of the covering relation.
        cacheBuilder.covered(focusClass, searchClass);
        cacheBuilder.covering(searchClass, focusClass);
    }

    @OnDocumentStart
    public void documentStart(Document document, Class<FOCUS> focusClass) {
        document.findAll(searchClass).forEach(element -> {
            List<FOCUS> focusElements = ElementExtractorUtil.findFocusElementsCoveredOrCoveringByElement(document, focusClass, element);
            if (!focusElements.isEmpty()) {
                // Uses the list order returned by the finder, so "last" means the last element in
                // that list.
                FOCUS lastFocusElement = focusElements.get(focusElements.size() - 1);
                focusElementFeatures.put(lastFocusElement, Collections.singletonList(new Feature(buildFeatureName(focusClass), 1.0)));
            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS element) {
        return focusElementFeatures.getOrDefault(element, Collections.emptyList());
    }

    @OnDocumentComplete
    public void documentComplete() {
        focusElementFeatures.clear();
    }

    /**
     * Joins four parts with underscores. For a non-array class, getTypeName equals getName, so the
     * search class name appears twice. For example, focus a.Cell and search a.Row give
     * "IsLastInFocus_a.Cell_a.Row_a.Row".
     */
    private String buildFeatureName(Class<FOCUS> focusClass) {
        return String.join(
                UNDERSCORE
                , FEATURE_NAME
                , focusClass.getName()
                , this.searchClass.getName()
                , this.searchClass.getTypeName()
        );
    }

}
