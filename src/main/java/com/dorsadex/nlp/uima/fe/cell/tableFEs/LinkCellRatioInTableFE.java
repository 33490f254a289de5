/*
 * Gives the percentage of cells in the focus annotation's table whose text contains the marker
 * "Link<<". Cells are selected inside the cached covering table and counted in one pass.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
public class LinkCellRatioInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "LinkCellRatioInTable";

    public LinkCellRatioInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {

        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (table == null) return Collections.emptyList();

        List<CellAnnotation> cells = JCasUtil.selectCovered(CellAnnotation.class, table);
        int cnt=0;
        for(CellAnnotation cell : cells ){
            String s=cell.getCoveredText().trim();
            // Case-sensitive substring match anywhere in the trimmed cell text.
            if(s.contains("Link<<")) cnt++;
        }
        // Keeps the division below from dividing by zero. A table without cells emits no feature.
        if (cells.isEmpty()) return Collections.emptyList();

        // Integer arithmetic truncates: 1 marked cell out of 3 gives 100/3 = 33. The value ranges
        // from 0 to 100.
        return Collections.singletonList(new Feature(getName(), cnt*100/cells.size()));
    }
}
