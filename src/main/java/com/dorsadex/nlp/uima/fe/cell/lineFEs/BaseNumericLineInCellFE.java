/*
 * Marks one chosen line with numeric text in each table cell, then gives each element a positive
 * or negative feature by whether it was marked. onDocumentStart asks the subclass's getNumLine for
 * that line in each cell and records it, or the elements it covers, in a set. extract only looks
 * the element up there, and onDocumentComplete empties it, so the set holds a single document and
 * extract must run between the two hooks.
 */
package com.dorsadex.nlp.uima.fe.cell.lineFEs;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public abstract class BaseNumericLineInCellFE<T extends Element> implements FeatureExtractor<T> {
    public static final String FEATURE_VALUE_DELIMITER = "=";

    private transient Set<T> featureList = new HashSet<>();

    @OnDocumentStart
    public void onDocumentStart(Document document, Class<T> elementClass) {
        Map<Cell, Collection<Line>> cellLines = document.findAllCovered(Cell.class, Line.class);
        for (Collection<Line> lines : cellLines.values()) {
            getNumLine(lines).ifPresent(line -> {
                // When the extracted type is Line or a subtype, the chosen line is itself the
                // element, which makes the unchecked cast hold; for any other type the elements
                // covered by that line are recorded instead.
                if (Line.class.isAssignableFrom(elementClass)) {
                    featureList.add((T) line);
                } else {
                    featureList.addAll(document.findCovered(elementClass, line));
                }
            });
        }
    }

    protected abstract Optional<Line> getNumLine(Collection<Line> cellLines);

    @Override
    public Collection<Feature> extract(Document document, T element) {
        // Any element not recorded gets the negative feature, elements outside every cell
        // included, so each call returns exactly one feature.
        return Collections.singletonList(featureList.contains(element) ? getPositiveFeature() : getNegativeFeature());
    }

    protected abstract Feature getPositiveFeature();

    protected abstract Feature getNegativeFeature();

    @OnDocumentComplete
    public void onDocumentComplete() {
        featureList.clear();
    }
}
