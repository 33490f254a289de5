/*
 * Works like the page version but scoped to tables: at document start, for every table, it counts
 * occurrences of each focus element's trimmed, lowercased text in the table's trimmed, lowercased
 * text. Unlike the page version, the count is the feature's value and the name carries only the
 * text. extract reads the stored list and onDocumentComplete clears it.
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
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Computes the count of the focus element's value in the parent Table
 * Text on the table and value of the element are downcased and trimmed.
 * Note: uses the same map to avoid repeating simple token counts.
 */
@FeatureName("CAARIT")
public class ElementValueRepeatedInTableFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "CAARIT";
    private static final String UNDERSCORE = "_";
    /**
     * One singleton feature list per element, filled at document start and cleared at completion.
     */
    private transient Map<T, List<Feature>> featuresMap;

    @OnInit
    public void onInit(final CacheBuilder cacheBuilder,
                       final Class<T> focusElementClass) {
        featuresMap = new HashMap<>();

        cacheBuilder.bidirectional(focusElementClass, Table.class);
    }


    @OnDocumentStart
    public void onDocumentStart(final Document document,
                                final Class<T> focusElementClass) {
        final Collection<Table> tables = document.findAll(Table.class);

            tables.forEach(table -> {
                // Per-table memo of counts, so a text repeated within one table is normally
                // counted once.
                final Object2IntOpenHashMap<String> elementRepeatedCount = new Object2IntOpenHashMap<>();

                final String value = table.getText().trim().toLowerCase();
                final List<T> elements = ElementExtractorUtil.findAllFocusElements(document, focusElementClass, table);

                elements.forEach(e -> {
                    final String text = e.getText().trim().toLowerCase();
                    // A stored count of 0 looks the same as a missing entry, so texts with no
                    // matches, such as an empty text, are counted again each time they appear.
                    int count = elementRepeatedCount.getOrDefault(text, 0);
                    if (count == 0) {
                        count = StringUtils.countMatches(value, text);
                        elementRepeatedCount.put(text,
                                count);
                    }
                    // Element "TOTAL" in table text "Total 5 total" gives CAARIT_total with value
                    // 2; an element found in more than one table keeps the last table's feature.
                    final Feature f = new Feature(FEATURE_NAME + UNDERSCORE + text, count);

                    featuresMap.put(e, Collections.singletonList(f));
                });
            });
    }

    @Override
    public Collection<Feature> extract(final Document document,
                                       final T element) {
        // Elements not found in any table at document start get an empty list.
        return featuresMap.getOrDefault(element, Collections.emptyList());
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        featuresMap.clear();
    }
}
