package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Finds the number of a column the cell (or covered token) resides, i.e. 1st, 2nd, 3rd, etc.
 * If an annotation isn't covered by a cell, then no feature is generated.
 */
@Deprecated
public class CellColumnNumToFirstFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "CellColNumToFirst";

    public CellColumnNumToFirstFE() {
        super(FEATURE_NAME);
    }

    /**
     * The value is the stored column number, not normalised, e.g. "3" for a cell whose column
     * number is 3.
     */
    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        // Obtaining the CellAnnotation from the single-covering cache.
        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(doc.getJCas(), focusAnnotation);
        // Annotations not covered by a cell produce no feature at all, not a default value.
        if (focusCell == null) {
            return Collections.emptyList();
        }
        int cellColumnNumber = focusCell.getColumnNumber();
        return Collections.singletonList(new Feature(getName(), String.valueOf(cellColumnNumber)));
    }

}
