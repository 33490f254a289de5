/*
 * For each line of a table cell, finds which configured keywords appear in the line at the same
 * index in the cell to its left. It emits those keywords as features of that line or of the focus
 * annotations inside it. onStart builds the span-keyed map for the whole document, extract reads
 * it, and onComplete clears it before the next document.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellSameLineKeywordsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    private final Collection<String> keywords;

    /**
     * Map from (begin,end) to the keywords found in the matching line of the left neighbor cell
     */
    private Map<Pair<Integer, Integer>, Set<String>> featureMap = new TreeMap<>();

    public CellSameLineKeywordsFE(Collection<String> keywords) {
        super("SLKwrd");
        // Keywords are lowercased into a set, so case variants collapse into one entry and
        // matching against lowercased line text ignores case.
        this.keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }


    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);
        Map<CellAnnotation, Collection<LineAnnotation>> cellToLines = doc.indexCovered(CellAnnotation.class, LineAnnotation.class);
        for (Map.Entry<CellAnnotation, Collection<LineAnnotation>> entry : cellToLines.entrySet()) {
            CellAnnotation cell = entry.getKey();
            CellAnnotation leftCell = cell.getNeighborLeft();

            // A cell with no left neighbour gets no entry, so its lines produce no features.
            if (leftCell == null) continue;
            Collection<LineAnnotation> linesRight = entry.getValue();
            Collection<LineAnnotation> linesLeft = cellToLines.get(leftCell);

            Iterator<LineAnnotation> leftIterator = linesLeft.iterator();
            Iterator<LineAnnotation> rightIterator = linesRight.iterator();
            // Lines are paired by order, first with first and second with second, stopping at the
            // shorter cell, so the extra lines of the longer cell get no entry.
            while (leftIterator.hasNext() && rightIterator.hasNext()) {
                LineAnnotation leftLine = leftIterator.next();
                LineAnnotation rightLine = rightIterator.next();

                final LineAnnotation finalLeftLine = leftLine;
                // This is a substring test, so "date" also matches "Update"; e.g. left line
                // "Invoice Date:" with keywords {"date","total"} gives {"date"}.
                Set<String> hasKeywords = keywords
                        .stream()
                        .filter(k -> finalLeftLine.getCoveredText().toLowerCase().contains(k))
                        .collect(Collectors.toSet());

                // The set is stored even when empty, which later yields an empty feature list
                // rather than a missing entry.
                if (LineAnnotation.class.isAssignableFrom(focusClass))
                    featureMap.put(Pair.of(rightLine.getBegin(), rightLine.getEnd()), hasKeywords);
                else
                    for (Annotation annot : doc.selectCovered(focusClass, rightLine))
                        featureMap.put(Pair.of(annot.getBegin(), annot.getEnd()), hasKeywords);
            }

        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T annot) throws FeatureExtractorException {
        Set<String> keywordsFound = featureMap.get(Pair.of(annot.getBegin(), annot.getEnd()));
        if (keywordsFound == null) {
            return Collections.emptyList();
        } else {
            // Emits one feature per keyword found, all named "SLKwrd" with the keyword as the
            // value; an empty stored set gives an empty list.
            return keywordsFound.stream().map(k -> new Feature(
                    this.getName(),
                    k
            )).collect(Collectors.toList());
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
}
