/*
 * Counts the occurrences of the focus annotation's lowercased, trimmed text within the lowercased
 * text of the table holding it, and emits one feature named after that text. onStart caches each
 * table's text, extract recounts on every call without memoizing, and onComplete clears the cache,
 * so onStart must run for a document before extract.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Number of repeats of the annotation value inside the table where the annotation occurs
 */
@Deprecated
public class AnnotationValueRepeatedInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "CAARIT";

    private Map<TableAnnotation, String> tableAnnotationTextMap = new HashMap<>();

    public AnnotationValueRepeatedInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> annotationClass) {
        super.onStart(document, annotationClass);
        final Collection<TableAnnotation> tables = document.select(TableAnnotation.class);
        // Texts are trimmed and lowercased once per table, so every extract on that table compares
        // against the same normalized text.
        tables.forEach(table -> tableAnnotationTextMap.put(table, table.getCoveredText().trim().toLowerCase()));
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        final TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);

        if (table == null) {
            return Collections.emptyList();
        }

        String tableText = tableAnnotationTextMap.get(table);
        String annotationText = focusAnnotation.getCoveredText().trim().toLowerCase();
        // The count includes the focus's own occurrence when it lies in the table, so a value
        // appearing in two cells gives 2. If no text was cached for the table, countMatches
        // returns 0.
        int matches = StringUtils.countMatches(tableText, annotationText);
        // The text is part of the name, for example CAARIT_usd, so each value becomes a separate
        // feature.
        features.add(new Feature(this.getName() + "_" + annotationText, matches));
        return features;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        tableAnnotationTextMap.clear();
    }
}
