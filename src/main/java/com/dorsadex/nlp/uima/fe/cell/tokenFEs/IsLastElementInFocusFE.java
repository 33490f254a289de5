/*
 * Marks, within each element of the search class, the last focus element related to it, with a
 * feature of value 1.0; all other focus elements get no feature. The work happens once per
 * document in documentStart, which fills a map from focus element to its feature list, and extract
 * only reads that map. init must run first because it creates the map, documentStart must run
 * before any extract call for the same document, and documentComplete empties the map afterwards.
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

@FeatureName(IsLastElementInFocusFE.FEATURE_NAME)
public class IsLastElementInFocusFE<SEARCH extends Element, FOCUS extends Element> implements FeatureExtractor<FOCUS> {

    public final static String FEATURE_NAME = "IsLastInFocus";
    private static final String UNDERSCORE = "_";
    /**
     * Holds, for the current document only, the feature list of each focus element that came last
     * for some search element.
     */
    private Map<FOCUS, List<Feature>> focusElementFeatures;
    private Class<SEARCH> searchClass;

    /**
     * Creates a feature extractor.
     *
     * @param searchClass element class within which the last focus element is marked
     *
     */
    public IsLastElementInFocusFE(Class<SEARCH> searchClass) {
        this.searchClass = searchClass;
    }

    @OnInit
    public void init(CacheBuilder builder, Class<FOCUS> focusClass) {
        focusElementFeatures = new HashMap<>();
        // Registers the focus and search classes with the cache builder before any document is
        // processed.
        builder.covered(focusClass, searchClass);
    }

    @OnDocumentStart
    public void documentStart(Document document, Class<FOCUS> focusClass) {
        document.findAll(searchClass).forEach(searchElement -> {
            // Gets the focus elements that the search element covers or is covered by; "last"
            // below means last in the list this utility returns.
            List<FOCUS> coveringFocusElements = ElementExtractorUtil.findFocusElementsCoveredOrCoveringByElement(document, focusClass, searchElement);
            if(!coveringFocusElements.isEmpty()){
                // A search element with no related focus element is skipped, so it marks nothing.
                FOCUS lastFocus = coveringFocusElements.get(coveringFocusElements.size()-1);
                // If one focus element is last for several search elements, put overwrites an
                // equal entry, so it still yields exactly one feature.
                focusElementFeatures.put( lastFocus, Collections.singletonList(new Feature(buildFeatureName(focusClass), 1.0)) );
            }
        });
    }

    /**
     *
     * @param document document which will be checked
     * @param focusElement element where feature will be included
     * @return the IsLastInFocus feature if the element is the last focus element of a search element, otherwise an empty list
     */
    @Override
    public Collection<Feature> extract(Document document, FOCUS focusElement) {
        // Focus elements that were never last for any search element get an empty list instead of
        // null.
        return focusElementFeatures.getOrDefault( focusElement, Collections.emptyList());
    }

    @OnDocumentComplete
    public void documentComplete(){
        // Clearing here keeps marks from one document from leaking into extract calls for the
        // next.
        focusElementFeatures.clear();
    }

    private String buildFeatureName(Class<FOCUS> focusClass) {
        // Joins the feature name, the focus class name and the search class's name and type name
        // with underscores, so each focus/search pair gets its own feature name.
        return String.join(UNDERSCORE, FEATURE_NAME, focusClass.getName(), searchClass.getName(), searchClass.getTypeName());
    }
    
}
