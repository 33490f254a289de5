/*
 * Works out at document start the trimmed text length of every cell and stores it for each focus
 * element inside that cell. extract is then a map lookup, and document complete clears the map.
 * Elements in no cell get no feature.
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

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Size of the cell holding the focus element: the length of its text from the first to the last
 * non-blank character, as MaxCellSizeInTableFE measures each cell.
 */
@DependsOn(Cell.class)
@FeatureName(CellSizeFE.FEATURE_NAME)
public class CellSizeFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "CellSize";

    /**
     * Keyed by focus element; filled only between document start and document complete.
     */
    private Map<F, List<Feature>> features = new HashMap<>();

    @OnInit
    public void init(CacheBuilder builder, Class<F> focusClass) {
        // Registers the focus-to-cell relation used when elements are looked up per cell.
        builder.bidirectional(focusClass, Cell.class);
    }

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        for (Cell cell : document.findAll(Cell.class)) {
            // trim drops leading and trailing whitespace only, so "  ab c " gives 4.
            List<Feature> cellSize = Collections.singletonList(new Feature(FEATURE_NAME, cell.getText().trim().length()));
            // An element inside nested cells keeps the size of the first cell handled.
            ElementExtractorUtil.findAllFocusElements(document, focusClass, cell)
                    .forEach(element -> features.putIfAbsent(element, cellSize));
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // Gives an empty list for elements outside every cell, and for any element once document
        // complete has run.
        return features.getOrDefault(element, Collections.emptyList());
    }

    @OnDocumentComplete
    public void onComplete() {
        features.clear();
    }
}
