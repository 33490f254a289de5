/*
 * Emits a single feature with value "1" when the trimmed text of the cell covering the focus
 * annotation contains a clock-time range with am or pm on both ends.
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

public class CellTypeTimeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellTypeTimeFE() {
        super("CllTpTm");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation topCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnnotation);
        // With no covering cell the result is an empty, mutable list.
        if (topCell == null)
            return features;

        String cellText = topCell.getCoveredText().trim();

        // For example, "9:00 am - 5:30 PM" and "10:15pm to 11:00pm" match. "9:00 - 5:00 pm" fails
        // because the first time lacks am/pm, and mixed case such as "Am" also fails.
        if (cellText.matches(".*\\d+:\\d+\\s*(am|AM|pm|PM)\\s*(-|to)\\s*\\d+:\\d+\\s*(am|AM|pm|PM).*"))
            features.add(new Feature(this.getName(), "1"));

        return features;

    }

}
