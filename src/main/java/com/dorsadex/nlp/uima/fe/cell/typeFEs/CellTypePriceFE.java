/*
 * Emits the "CllTpPrc" feature when Utilities.isPrice accepts the whole trimmed text of the cell
 * around the focus. A focus with no cell gets an empty list.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellTypePriceFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellTypePriceFE() {
        super("CllTpPrc");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnn) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnn);
        if (focusCell == null) {
            return features;
        }

        // The whole trimmed cell text is tested as one string, not token by token.
        String text = focusCell.getCoveredText().trim();
        if (Utilities.isPrice(text)) {
            features.add(new Feature(getName(), "1"));
        }

        return features;
    }
}
