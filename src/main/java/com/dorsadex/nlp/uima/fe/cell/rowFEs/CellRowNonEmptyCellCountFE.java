/*
 * Counts the cells of the focused row that hold non-whitespace text and emits that count as the
 * value of one feature named CellRowNonEmptyCellCount. No feature is produced when no focus row
 * exists.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature returns the number of non-empty cells in the focused row
 *
 * @param <FOCUS_T> Annotation type
 */
public class CellRowNonEmptyCellCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellRowNonEmptyCellCountFE() {
        super("CellRowNonEmptyCellCount");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        RowAnnotation row = SingleCoveringAnnotationCache.getFocusRow(document.getJCas(), instance);
        if (row == null) return Collections.emptyList();

        // Trimming before isNotBlank does not change the outcome for non-null text, so cells "a",
        // " " and "b" give a count of 2.
        long nonEmptyCellCount = document.selectCovered(CellAnnotation.class, row)
                .stream()
                .filter(cell -> StringUtils.isNotBlank(cell.getCoveredText().trim()))
                .count();

        return Collections.singletonList(new Feature(getName(), nonEmptyCellCount));
    }
}
