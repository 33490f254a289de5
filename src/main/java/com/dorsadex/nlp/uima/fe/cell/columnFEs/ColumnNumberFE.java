/*
 * Emits the column number of the cell covering the focus annotation as a feature, or nothing when
 * no covering cell is found.
 */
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

@Deprecated
public class ColumnNumberFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "ColumnNumberFE";

    public ColumnNumberFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // The lookup goes through SingleCoveringAnnotationCache using the document's JCas; null
        // means no cell covers the focus annotation.
        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnnotation);
        if (focusCell == null) {
            return Collections.emptyList();
        }
        int columnNumber = focusCell.getColumnNumber();
        // Column 3 yields the feature value "3".
        return Collections.singletonList(new Feature(getName(), String.valueOf(columnNumber)));
    }

}
