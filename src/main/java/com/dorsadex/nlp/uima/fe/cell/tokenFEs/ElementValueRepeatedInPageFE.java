/*
 * For every page, counts how often each focus element's trimmed, lowercased text occurs in the
 * page's trimmed, lowercased text and stores one feature per element at document start. extract
 * then only looks the element up, and onDocumentComplete clears the map for the next document.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Computes how many times the focus element's value is repeated on the whole page.
 * Text on the page and value of the element are downcased and trimmed
 *
 * @param <T> Type of single Focus Element
 */
@DependsOn(value = Page.class)
@FeatureName("CAARIPG")
public class ElementValueRepeatedInPageFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "CAARIPG";

    /**
     * Filled in onDocumentStart and emptied in onDocumentComplete.
     */
    private transient Map<T, Feature> featuresMap;

    @OnInit
    public void onInit(final CacheBuilder cacheBuilder,
                       final Class<T> focusElementClass) {
        featuresMap = new HashMap<>();

        cacheBuilder.bidirectional(focusElementClass, Page.class);
    }


    @OnDocumentStart
    public void onDocumentStart(final Document document,
                                final Class<T> focusElementClass) {
        final Collection<Page> pages = document.findAll(Page.class);

        pages.forEach(page -> {
            // Counts are memoised per page, so each distinct text is counted once per page.
            final Object2IntOpenHashMap<String> elementRepeatedCount = new Object2IntOpenHashMap<>();

            final String value = page.getText().trim().toLowerCase();
            final Collection<T> elements = ElementExtractorUtil.findAllFocusElements(document, focusElementClass, page);

            elements.forEach(e -> {
                final String text = e.getText().trim().toLowerCase();
                // countMatches counts non-overlapping matches and returns 0 for an empty text:
                // page "Total 5 total" with element "TOTAL" gives 2.
                final int count = elementRepeatedCount.computeIntIfAbsent(text, keyword -> StringUtils.countMatches(value, keyword));
                // The count goes into the name with value 1.0, e.g. CAARIPG_total=2; an element
                // found on more than one page keeps the last page's feature.
                final Feature f = new Feature(FEATURE_NAME + "_" + text + "=" + count, 1.);
                featuresMap.put(e, f);
            });
        });
    }

    @Override
    public Collection<Feature> extract(final Document document,
                                       final T element) {

        if (featuresMap.containsKey(element)) {
            return Collections.singletonList(featuresMap.get(element));
        } else {
            // Elements not seen at document start get no feature.
            return Collections.emptyList();
        }
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        featuresMap.clear();
    }
}
