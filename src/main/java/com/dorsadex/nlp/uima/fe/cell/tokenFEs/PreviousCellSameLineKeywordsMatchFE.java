/*
 * Precomputes, once per document, which keywords appear in the matching line of the nearest
 * non-blank cell to the left of each cell, then serves those keywords as features. onStart walks
 * every cell, pairs its lines position by position with the lines of that left neighbour, and
 * stores the matched keyword set under the begin/end offsets of the current line or of each target
 * annotation inside it. extract only looks up that map by the focus annotation's offsets, so
 * onStart must run first for a document. onComplete empties the map so entries never carry over to
 * the next document.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Previous  cell same line keywords match : Indicates keywords of KT which are present in preceding cell in same Line:
 */
@Deprecated
public class PreviousCellSameLineKeywordsMatchFE<T extends Annotation> extends BaseFeatureExtractor<T> {

    public static final String FEATURE_NAME = "PCSLKM";

    /**
     * Lowercased and trimmed once here, so each line check below is a case-insensitive substring
     * test; keywords that differ only in case or surrounding spaces collapse into one.
     */
    private final Set<String> keywords;
    /**
     * Keyed by (begin, end) offsets rather than annotation objects, so any annotation with the
     * same span finds the entry; a later write for the same span replaces an earlier one.
     */
    private Map<Pair<Integer, Integer>, Set<String>> featureMap = new TreeMap<>();


    public PreviousCellSameLineKeywordsMatchFE(final Collection<String> keywords) {
        super(FEATURE_NAME);
        this.keywords = keywords.stream()
                .map(x -> x.toLowerCase().trim())
                .collect(Collectors.toSet());
    }

    @Override
    public void onStart(final Document document, final Class<T> tClass) {
        super.onStart(document, tClass);
        final Map<CellAnnotation, Collection<LineAnnotation>> cellLineIndex = document.indexCovered(CellAnnotation.class, LineAnnotation.class);

        for (Map.Entry<CellAnnotation, Collection<LineAnnotation>> cellLinesPair : cellLineIndex.entrySet()) {
            final CellAnnotation currentCell = cellLinesPair.getKey();

            // Blank cells are skipped, so in a row "Total | (empty) | 42" the cell "42" is
            // compared against "Total".
            CellAnnotation previousCell = findNonBlankLeftNeighbor(currentCell);
            if (previousCell != null) {
                final Collection<LineAnnotation> previousCellLines = cellLineIndex.get(previousCell);
                final Collection<LineAnnotation> currentCellLines = cellLinesPair.getValue();

                final Iterator<LineAnnotation> prevLinesIterator = previousCellLines.iterator();
                final Iterator<LineAnnotation> currLinesIterator = currentCellLines.iterator();

                // Lines are paired by position and the loop stops at the shorter cell: if the left
                // cell has 2 lines and the current cell has 3, the third line gets no entry and
                // extract returns nothing for it.
                while (prevLinesIterator.hasNext() && currLinesIterator.hasNext()) {
                    final LineAnnotation prevCellLine = prevLinesIterator.next();
                    final LineAnnotation currCellLine = currLinesIterator.next();
                    // Matching is plain containment, so the keyword "total" also matches a line
                    // reading "subtotal:".
                    final String prevCellLineTextLowered = prevCellLine.getCoveredText().toLowerCase();
                    final Set<String> matchedKeywords = keywords.stream()
                            .filter(prevCellLineTextLowered::contains)
                            .collect(Collectors.toSet());

                    // When the target type is a line, the line's own span is the key; otherwise
                    // every target annotation covered by the line gets the same keyword set.
                    if (LineAnnotation.class.isAssignableFrom(tClass)) {
                        final Pair<Integer, Integer> key = Pair.of(currCellLine.getBegin(), currCellLine.getEnd());
                        // An empty set is stored as well, which makes extract return an empty
                        // list, the same result as a missing entry.
                        featureMap.put(key, matchedKeywords);
                    } else {
                        final List<T> coveredAnnotations = document.selectCovered(tClass, currCellLine);
                        for (final T currAnnot : coveredAnnotations) {
                            final Pair<Integer, Integer> key = Pair.of(currAnnot.getBegin(), currAnnot.getEnd());
                            featureMap.put(key, matchedKeywords);
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<Feature> extract(final Document document, final T t) throws FeatureExtractorException {
        final Pair<Integer, Integer> key = Pair.of(t.getBegin(), t.getEnd());
        final Set<String> matchedKeywords = featureMap.get(key);
        if (matchedKeywords == null) {
            return Collections.emptyList();
        }

        // Each matched keyword becomes its own binary feature, named from the extractor name plus
        // the keyword, with value "1".
        return matchedKeywords.stream()
                .map(keyword -> new Feature(Feature.createName(getName(), keyword), "1"))
                .collect(Collectors.toList());
    }

    /**
     * Follows the left-neighbour chain past cells whose text is blank and returns the first
     * non-blank one, or null when the chain runs out.
     */
    private static CellAnnotation findNonBlankLeftNeighbor(final CellAnnotation start) {
        CellAnnotation neighborLeft = start.getNeighborLeft();
        while (neighborLeft != null && !StringUtils.isNotBlank(neighborLeft.getCoveredText())) {
            neighborLeft = neighborLeft.getNeighborLeft();
        }
        return neighborLeft;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
}
