/*
 * Emits one presence feature for each configured keyword that occurs in the text of the table
 * covering the focus annotation. The table comes from the covering-annotation cache, and the
 * keyword list is fixed at construction.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
public class DoesTableContainKeywordsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "DoesTableContainKeywordsFE";

    private List<String> keywords;

    public DoesTableContainKeywordsFE(List<String> keywords) {
        super(FEATURE_NAME);
        this.keywords = keywords;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (table == null) return Collections.emptyList();

        // Both the table text and each keyword are lowercased, so matching ignores case. Matching
        // is by substring, so "tax" also hits "taxes".
        String s = table.getCoveredText().trim().toLowerCase();

        // Feature names keep the keyword as configured, not lowercased, e.g.
        // DoesTableContainKeywordsFE_Total. A table with no hits yields an empty list.
        for (String keyword : keywords) {
            if (s.contains(keyword.toLowerCase()))
                features.add(new Feature(getName() + "_" + keyword, "1"));
        }

        return features;
    }
}
