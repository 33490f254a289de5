package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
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
 * Feature checks if last column in row is empty
 *
 * @param <FOCUS_T> Annotation type
 */
public class CellIsLastColumnEmptyFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellIsLastColumnEmptyFE() {
        super("EmptyLastColumnInRow");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), instance);
        if (cell == null) return Collections.emptyList();

        // Walks right to the last cell of the row; the loop runs at least once because cell is
        // non-null, so lastCell is never null below.
        CellAnnotation currentCell = cell;
        CellAnnotation lastCell = null;
        while (currentCell != null) {
            lastCell = currentCell;
            currentCell = currentCell.getNeighborRight();
        }

        // Whitespace-only text counts as empty.
        if (StringUtils.isBlank(lastCell.getCoveredText())) {
            return Collections.singletonList(new Feature(getName(), "1"));
        }

        return Collections.emptyList();
    }
}
