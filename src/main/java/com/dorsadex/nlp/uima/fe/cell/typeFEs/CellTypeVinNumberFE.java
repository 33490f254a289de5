/*
 * Emits a single feature with value "1" when the trimmed text of the cell covering the focus
 * annotation holds a run of 17 digits or uppercase letters.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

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

public class CellTypeVinNumberFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellTypeVinNumberFE() {
        super("CllTpVin");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation topCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnnotation);
        // With no covering cell the result is an empty, mutable list.
        if (topCell == null)
            return features;

        String cellText = topCell.getCoveredText().trim();

        // Any 17 consecutive characters from 0-9 or A-Z count, so a longer run of 20 also matches.
        // A lowercase letter or a space breaks the run.
        if (cellText.matches(".*[0-9A-Z]{17}.*"))
            features.add(new Feature(this.getName(), "1"));

        return features;

    }

}
