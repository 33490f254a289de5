/*
 * Marks the numeric line with the largest value in each table cell and tells it apart from the
 * other numeric lines of that cell. onInit creates the map and registers coverage caching,
 * onDocumentStart fills the map with true or false for each numeric line or the elements it
 * covers, extract reads it and onDocumentComplete clears it, so onInit must run before the first
 * document. Unlike the first and last line extractors, elements under no numeric cell line get no
 * feature at all rather than a negative one.
 */
package com.dorsadex.nlp.uima.fe.cell.lineFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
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
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FeatureName(IsLargestNumericLineInCellFE.FEATURE_NAME)
@DependsOn({Cell.class, Line.class})
public class IsLargestNumericLineInCellFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "IsLargestNumLineInCell";
    public static final String FEATURE_VALUE_DELIMITER = FEATURE_NAME;

    private static Feature POSITIVE_FEATURE = new Feature(String.join("", FEATURE_NAME, "=1"), 1);
    private static Feature NEGATIVE_FEATURE = new Feature(String.join("", FEATURE_NAME, "=0"), 1);

    private transient Map<T, Boolean> featureMap;

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<T> elementClass) {
        featureMap = new HashMap<>();

        // Registers coverage between lines and cells and between the element type and lines, the
        // two kinds of covered search that onDocumentStart makes.
        cacheBuilder.covered(Line.class, Cell.class);
        cacheBuilder.covered(elementClass, Line.class);
    }

    @OnDocumentStart
    public void onDocumentStart(Document document, Class<T> elementClass) {
        Map<Cell, Collection<Line>> cellLines = document.findAllCovered(Cell.class, Line.class);
        for (Map.Entry<Cell, Collection<Line>> cellCollectionEntry : cellLines.entrySet()) {
            Collection<Line> lines = cellCollectionEntry.getValue();
            Line largestLine = findLargestNumericLine(lines);

            for (Line line : lines) {
                // Only numeric lines get an entry; a numeric line whose text convertToNum rejects
                // still gets false, since it can never be chosen as largest.
                if (Utilities.isTextNumber(line.getText().trim())) {
                    Boolean isLargest = isSameLine(line, largestLine);
                    if (Line.class.isAssignableFrom(elementClass)) {
                        featureMap.put((T) line, isLargest);
                    } else {
                        List<T> coveredElements = document.findCovered(elementClass, line);
                        for (T coveredElement : coveredElements) {
                            featureMap.put(coveredElement, isLargest);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, T line) {
        // A missing entry means the element lies under no numeric line of any cell, and then no
        // feature is returned.
        Boolean isLargest = featureMap.get(line);
        if (isLargest == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(isLargest ? POSITIVE_FEATURE : NEGATIVE_FEATURE);
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        featureMap.clear();
    }

    private static Boolean isSameLine(Line line, Line largestLine) {
        return line.equals(largestLine);
    }

    private Line findLargestNumericLine(Collection<Line> lines) {
        // Starting at negative infinity lets any converted number, a negative one too, become the
        // first candidate; the strict comparison keeps the earliest line on ties, so for "7", "3",
        // "7" the first "7" gets true and the second false.
        double largest = Double.NEGATIVE_INFINITY;
        Line biggest = null;
        for (Line line : lines) {
            String numLine = getTrimmedText(line);
            if (Utilities.isTextNumber(numLine)) {
                try {
                    double num = Utilities.convertToNum(numLine);
                    if (num > largest) {
                        largest = num;
                        biggest = line;
                    }
                } catch (Exception e) {
                    // lines that cannot be converted to a number are skipped
                }
            }
        }
        // Null when no line converts; isSameLine then gives false for every line, because equals
        // on null is false by its contract.
        return biggest;
    }

    private static String getTrimmedText(Line line) {
        return line.getText().trim();
    }
}
