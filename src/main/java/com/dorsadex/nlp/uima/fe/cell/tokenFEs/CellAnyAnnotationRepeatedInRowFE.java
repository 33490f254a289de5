/*
 * Emits one feature per focus annotation: its name joins the extractor name and the annotation's
 * trimmed text, and its value is how many times that text occurs in the trimmed text of the
 * annotation's row.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Counts how many times the focus annotation text occurs in the text of its row.
 */
@Deprecated
public class CellAnyAnnotationRepeatedInRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "TRIR";

    public CellAnyAnnotationRepeatedInRowFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T annot) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        RowAnnotation focusRow;
        // An annotation with no covering row, as found through SingleCoveringAnnotationCache,
        // yields no feature at all rather than a zero count.
        if ((focusRow = SingleCoveringAnnotationCache.getFocusRow(doc.getJCas(), annot)) == null)
            return Collections.emptyList();
        String txt = focusRow.getCoveredText().trim();
        String annoText = annot.getCoveredText().trim();
        // countMatches counts non-overlapping hits and gives 0 for blank text; e.g. row "5 x 5 =
        // 25" and annotation "5" give 3, emitted as "TRIR_5".
        int count = StringUtils.countMatches(txt, annoText);
        features.add(new Feature(this.getName() + "_" + annoText, count));
        return features;
    }
}
