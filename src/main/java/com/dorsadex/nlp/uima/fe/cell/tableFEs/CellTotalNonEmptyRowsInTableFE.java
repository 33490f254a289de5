/*
 * Computes, per table, the share of rows that have at least one non-blank cell, and gives that
 * ratio to every focus annotation inside the table. onStart does all the work up front, filling
 * featureMap keyed by annotation position. extract only looks that position up, and onComplete
 * empties the map. For each document the calls must come in the order onStart, extract,
 * onComplete, or extract finds nothing or finds stale values.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
public class CellTotalNonEmptyRowsInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "TotalNonEmptyRowsInTable";

    /**
     * Keyed by Position rather than by annotation object, in a TreeMap. If two focus annotations
     * share a position, the ratio of the table processed later overwrites the earlier one.
     */
    private Map<Position, Double> featureMap = new TreeMap<>();

    public CellTotalNonEmptyRowsInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);

        Collection<TableAnnotation> tables = document.select(TableAnnotation.class);
        for (TableAnnotation table : tables) {
            List<RowAnnotation> rows = JCasUtil.selectCovered(RowAnnotation.class, table);
            long nonEmptyRows = rows.stream().filter(this::hasNonBlankCell).count();

            // Rounded down to four decimal places: 2 non-empty rows out of 3 give 0.6666…, which
            // becomes 0.6666. A table with no rows gets 0.0 instead of a division by zero.
            double ratio = BigDecimal.valueOf(rows.size() == 0 ? 0.0 : nonEmptyRows / (double) rows.size())
                    .setScale(4, BigDecimal.ROUND_FLOOR)
                    .doubleValue();

            Collection<FOCUS_T> annotations = document.selectCovered(focusClass, table);
            annotations.forEach(annotation -> featureMap.put(Position.of(annotation), ratio));
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {

        Double ratio;
        // Focus annotations that no table covered during onStart get no feature.
        if ((ratio = featureMap.get(Position.of(focusAnnotation))) == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(new Feature(getName(), ratio));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    /**
     * A row counts as non-empty as soon as any one cell has text other than whitespace. A row with
     * no cells counts as empty.
     */
    private boolean hasNonBlankCell(RowAnnotation row) {
        List<CellAnnotation> cells = JCasUtil.selectCovered(CellAnnotation.class, row);
        for (CellAnnotation cell : cells) {
            if (StringUtils.isNotBlank(cell.getCoveredText()))
                return true;
        }
        return false;
    }
}
