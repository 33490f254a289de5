/*
 * Computes all features of a document up front. At document start it walks every table's cells,
 * collects the texts of the other cells in each cell's column, and counts how often each focus
 * element's trimmed text occurs in them. The results go into a map keyed by element, which extract
 * only reads and document complete empties. extract therefore gives results only between those two
 * events.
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
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * For an element inside a table cell, counts the occurrences of its trimmed text in the other
 * cells of the same column, as CellAnyAnnotationRepeatedInColumnFE does. The feature is
 * "CAARIC_&lt;text&gt;" with the count as value; a count of 0 is emitted too.
 */
@DependsOn({Table.class, Cell.class})
@FeatureName(CellAnyElementRepeatedInColumnFE.FEATURE_NAME)
public class CellAnyElementRepeatedInColumnFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "CAARIC";

    // Per-document cache; elements outside every table cell have no entry and get no feature.
    private Map<F, List<Feature>> features = new HashMap<>();

    @OnInit
    public void init(CacheBuilder builder, Class<F> focusClass) {
        // Registers the table-to-cell and focus-to-cell relations that the lookups at document
        // start rely on.
        builder.covered(Cell.class, Table.class);
        builder.bidirectional(focusClass, Cell.class);
    }

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        Map<Table, Collection<Cell>> tableCells = document.findAllCovered(Table.class, Cell.class);
        for (Collection<Cell> cells : tableCells.values()) {
            for (Cell cell : cells) {
                // The other cells of the column, the cell itself excluded.
                List<String> columnValues = cells.stream()
                        .filter(other -> other != cell && other.getColumnIndex() == cell.getColumnIndex())
                        .map(Element::getText)
                        .collect(Collectors.toList());
                // An element found in two cells keeps the entry of the cell handled last, since
                // put overwrites.
                for (F element : ElementExtractorUtil.findAllFocusElements(document, focusClass, cell)) {
                    String text = element.getText().trim();
                    int matches = 0;
                    for (String value : columnValues) {
                        // countMatches counts non-overlapping substring occurrences, so "a"
                        // against cells "banana" and "a" gives 3 + 1 = 4; an empty trimmed text
                        // counts 0.
                        matches += StringUtils.countMatches(value, text);
                    }
                    // The text is part of the feature name, so each distinct string becomes its
                    // own feature.
                    features.put(element, Collections.singletonList(new Feature(FEATURE_NAME + "_" + text, matches)));
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        return features.getOrDefault(element, Collections.emptyList());
    }

    @OnDocumentComplete
    public void onComplete() {
        // Clearing here keeps the elements of one document from reaching the next.
        features.clear();
    }
}
