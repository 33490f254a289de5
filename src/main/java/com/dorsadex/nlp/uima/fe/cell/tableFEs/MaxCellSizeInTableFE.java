/*
 * Finds the length of the longest cell in a table, measured from its first to its last non-empty
 * character, and offers it through two extractor interfaces. On the UIMA path, onStart indexes the
 * cells covered by each table once and keeps the largest cell size per table. extract then looks
 * up the focus annotation's table in that map, and onComplete clears it, so onStart must run
 * before extract for each document. The SDK path recomputes the maximum on every call and encodes
 * the value in the feature name.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
@DependsOn({Cell.class, Table.class})
@FeatureName(MaxCellSizeInTableFE.FEATURE_NAME)
public class MaxCellSizeInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "MaxCellSizeInTable";

    // Stays null until onStart runs. A table whose cell list is empty maps to an empty Optional.
    private Map<TableAnnotation, Optional<Integer>> maxCellSizePerTable;

    public MaxCellSizeInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);

        maxCellSizePerTable = document.indexCovered(TableAnnotation.class, CellAnnotation.class)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e
                        .getValue()
                        .stream()
                        .map(cell -> {
                            // Walks forward from the cell's begin offset to the first non-empty
                            // character. A negative result gives size 0.
                            int beginIndex = FeatureExtractorsUtils.getIndexOfFollowingNonEmptyChar(document.getText(), cell.getBegin());
                            if (beginIndex < 0)
                                return 0;
                            // The +1 makes the end exclusive. Example: first non-empty character
                            // at offset 10 and last at 14 give 15 - 10 = 5. An end before the
                            // begin gives 0.
                            int endIndex = FeatureExtractorsUtils.getIndexOfPreviousNonEmptyChar(document.getText(), cell.getEnd()) + 1;
                            if (endIndex < beginIndex)
                                return 0;

                            return endIndex - beginIndex;
                        }).max(Comparator.comparingInt(i -> i))));
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        // No feature when no table covers the focus annotation or when onStart has not filled the
        // map.
        if (table == null || maxCellSizePerTable == null) return Collections.emptyList();

        Optional<Integer> oMaxCellSize;
        // A table whose cells produced no sizes yields no feature.
        if (!(oMaxCellSize = maxCellSizePerTable.get(table)).isPresent()) {
            return Collections.emptyList();
        }

        return Collections.singletonList(new Feature(getName(), oMaxCellSize.orElse(0)));
    }

    // Computes, for a single cell, the same trimmed size as the mapping inside onStart.
    private static int computeCellSize(Document document, CellAnnotation cell) {
        int beginIndex = FeatureExtractorsUtils.getIndexOfFollowingNonEmptyChar(document.getText(), cell.getBegin());
        if (beginIndex < 0)
            return 0;
        int endIndex = FeatureExtractorsUtils.getIndexOfPreviousNonEmptyChar(document.getText(), cell.getEnd()) + 1;
        if (endIndex < beginIndex)
            return 0;

        return endIndex - beginIndex;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Drops the per-table sizes so they do not carry over into the next document.
        maxCellSizePerTable.clear();
    }

    /**
     * The same size for the table of an SDK element: the longest trimmed cell text.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        // No covering table means no feature.
        Table table = FeatureExtractorsUtils.getFocusTable(document, element);
        if (table == null) {
            return Collections.emptyList();
        }
        OptionalInt maxCellSize = document.findCovered(Cell.class, table).stream()
                .mapToInt(cell -> FeatureExtractorsUtils.getTrimmedTextByIndexes(document.getText(), cell.getBegin(), cell.getEnd()).length())
                .max();
        // The size goes into the feature name, e.g. "MaxCellSizeInTable=12" with value 1, so each
        // size becomes its own binary feature. A table with no cells yields no feature.
        return maxCellSize.isPresent()
                ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + maxCellSize.getAsInt(), 1))
                : Collections.emptyList();
    }
}
