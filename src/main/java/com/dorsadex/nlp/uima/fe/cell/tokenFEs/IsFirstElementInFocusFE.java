/*
 * For each search-class element, marks the first focus element returned by the finder with a
 * single feature of value 1.0. onInit creates the per-document map and registers cache lookups.
 * onDocumentStart fills the map, extract reads it, and onDocumentComplete clears it, so they must
 * be called in that order for each document.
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

/**
 * Feature extractor which, for each search element, marks the first focus element
 * covered by or covering that search element.
 *
 * @param <SEARCH> the class of the elements in which focus elements are searched
 */

@FeatureName("Is1stInFocus")
public class IsFirstElementInFocusFE<FOCUS extends Element, SEARCH extends Element> implements FeatureExtractor<FOCUS> {

    public static final String FEATURE_NAME = "Is1stInFocus";

    private Class<SEARCH> searchClass;

    /**
     * Holds only focus elements that were first for some search element. Any other focus element
     * gets an empty result from extract.
     */
    private Map<FOCUS, List<Feature>> featuresMap;


    public IsFirstElementInFocusFE(Class<SEARCH> searchElementClass) {
        this.searchClass = searchElementClass;
    }

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<FOCUS> focusClass) {
        this.featuresMap = new HashMap<>();
        // Registered in both directions, matching the two-sided search done in onDocumentStart.
        cacheBuilder.covered(focusClass, searchClass);
        cacheBuilder.covering(searchClass, focusClass);
    }

    @OnDocumentStart
    public void onDocumentStart(Document document, Class<FOCUS> focusClass) {
        document.findAll(this.searchClass).forEach(
                searchElement -> {
                    List<FOCUS> focusElements = ElementExtractorUtil.findFocusElementsCoveredOrCoveringByElement(document, focusClass, searchElement);
                    // limit(1) keeps only the first element of the finder's list. An empty list
                    // adds nothing.
                    focusElements.stream()
                            .limit(1)
                            .forEach(focusElement -> {
                                // When several search elements share the same first focus element,
                                // each put replaces the entry with an equal feature.
                                this.featuresMap.put(focusElement, Collections.singletonList(new Feature(buildFeatureName(focusElement), 1.0)));
                            });
                }
        );
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS focusElement) {
        return this.featuresMap.getOrDefault(focusElement, Collections.emptyList());
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        this.featuresMap.clear();
    }

    /**
     * Uses the runtime class of the focus element, not the declared focus class, so a subclass
     * instance gives a different name. For example, a b.SubCell with search a.Row gives
     * "Is1stInFocus_b.SubCell_a.Row_a.Row".
     */
    private String buildFeatureName(FOCUS primeFocusElement) {
        return String.join(
                "_"
                , FEATURE_NAME
                , primeFocusElement.getClass().getName()
                , searchClass.getName()
                , searchClass.getTypeName()
        );
    }
}
