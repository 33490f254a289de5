/*
 * Reports, for each focus annotation, whether the text pattern of its cell occurs in no other cell
 * of the same column. The pattern comes from PatternsUtils.getX1x2N3Pattern. onStart groups every
 * cell by table and column, then by pattern, and keeps the cells that fall in groups of two or
 * more. It stores those cells, or the focus annotations they cover, in sameAnnotations. extract
 * emits "true" for annotations outside that set and "false" for those inside, and onComplete
 * clears the set.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellX1x1N1PatternDifferentThanOtherCellsInSameColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "CX1x1N1PDTOCISC";
    /**
     * Holds the annotations whose pattern is shared with at least one other cell in their column.
     * Membership is tested on the annotation object, not on its position.
     */
    private Set<FOCUS_T> sameAnnotations = new HashSet<>();

    public CellX1x1N1PatternDifferentThanOtherCellsInSameColumnFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> type) {
        super.onStart(document, type);

        Map<Pair<Integer, Integer>, Map<String, List<CellAnnotation>>> column2PatternCells;
        column2PatternCells = groupByColumnAndPattern(document);

        // The size filter drops patterns seen only once in a column, so those cells stay out of
        // sameAnnotations and report true.
        Stream<CellAnnotation> cellStream = column2PatternCells.values().stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .filter(c -> c.size() > 1)
                .flatMap(Collection::stream);

        if (CellAnnotation.class.isAssignableFrom(type)) {
            // For cell focus types the cells are themselves the focus annotations, so the
            // unchecked double cast only changes the static type.
            sameAnnotations = (Set<FOCUS_T>) (Set<?>) cellStream.collect(Collectors.toSet());
        }
        else {
            // Otherwise each shared-pattern cell contributes every focus annotation it covers.
            sameAnnotations = cellStream
                    .map(a -> document.selectCovered(type, a))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // A feature is always emitted, unlike in the numeric extractors. An annotation that no
        // shared-pattern cell covers gives "true".
        return Collections.singletonList(new Feature(getName(), String.valueOf(!sameAnnotations.contains(focusAnnotation))));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        sameAnnotations.clear();
    }

    private Map<Pair<Integer, Integer>, Map<String, List<CellAnnotation>>> groupByColumnAndPattern(Document document) {
        Map<Pair<Integer, Integer>, Map<String, List<CellAnnotation>>> column2PatternCells = new HashMap<>();

        // Cells are grouped first by column key and then by the pattern of their covered text,
        // which is not trimmed here.
        document.select(CellAnnotation.class).forEach(c -> {
            column2PatternCells.computeIfAbsent(CellX1x1N1PatternDifferentThanOtherCellsInSameColumnFE.columnKey(c), (p) -> new HashMap<>())
                    .computeIfAbsent(PatternsUtils.getX1x2N3Pattern(c.getCoveredText()), (k) -> new ArrayList<>())
                    .add(c);
        });

        return column2PatternCells;
    }

    /**
     * Cells without a table share the table key -1, so they are grouped by column number alone.
     * Column 2 of table 3 gets the key (3, 2).
     */
    private static Pair<Integer, Integer>  columnKey(CellAnnotation cell) {
        return Pair.of(cell.getTable() == null ? -1 : cell.getTable().getTableNumber(), cell.getColumnNumber());
    }
}
