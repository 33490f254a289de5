/*
 * Marks annotations on date-bearing lines with "1" or "0", depending on whether the line starts
 * near the top of its page, and computes every answer before extraction. onStart walks each page's
 * lines and keeps only lines in which Utilities counts at least one date. It stores one value per
 * position in featureMap, and extract only looks the focus up there. Annotations on lines without
 * dates get no entry, so they get no feature at all. onComplete empties the map, and it must run
 * between documents because onStart only adds entries.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This feature extractor is used for searching dates that belongs to the top side
 * of page at some threshold.
 * For annotations on lines containing a date, the feature is "1" if the line starts
 * within the top percent % of the page, "0" otherwise.
 */
public class IsDateInTopPercentOnPageFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "IsDInTP";

    private final double percentage;
    private Map<Position, String> featureMap = new TreeMap<>();

    public IsDateInTopPercentOnPageFE(int percentage) {
        super(Feature.createName(FEATURE_NAME, String.valueOf(percentage)));
        // Stored as a fraction: a constructor argument of 20 becomes 0.2, while the name keeps
        // "20".
        this.percentage = percentage / 100.;
    }

    @Override
    public void onStart(Document view, Class<FOCUS_T> focusClass) {
        Map<PageAnnotation, Collection<LineAnnotation>> pageLineMap = view.indexCovered(
                PageAnnotation.class,
                LineAnnotation.class);
        List<? extends Annotation> coveredAnnotations;
        for (Map.Entry<PageAnnotation, Collection<LineAnnotation>> pageListEntry : pageLineMap.entrySet()) {
            PageAnnotation pageAnnotation = pageListEntry.getKey();
            // The threshold is in character offsets, not layout. A page spanning offsets 1000 to
            // 3000 at 0.2 gives 400, so a date line beginning at 1300 (distance 300) gets "1" and
            // one beginning at 1500 gets "0".
            double length = (pageAnnotation.getEnd() - pageAnnotation.getBegin())
                    * percentage;
            Collection<LineAnnotation> annotations = pageListEntry.getValue();
            for (LineAnnotation lineAnnotation : annotations) {
                if (Utilities.getDateCountInString(lineAnnotation.getCoveredText()) > 0) {
                    int distance = lineAnnotation.getBegin() - pageAnnotation.getBegin();
                    // True when the focus class is LineAnnotation or a subclass, so the line
                    // itself is keyed. Otherwise every focus-class annotation inside the line
                    // takes the line's value, and a later line covering the same position
                    // overwrites it.
                    if (LineAnnotation.class.isAssignableFrom(focusClass)) {
                        featureMap.put(Position.of(lineAnnotation), distance <= length ? "1" : "0");
                    } else {
                        coveredAnnotations = view.selectCovered(focusClass, lineAnnotation);
                        for (Annotation coveredAnnotation : coveredAnnotations) {
                            featureMap.put(Position.of(coveredAnnotation), distance <= length ? "1" : "0");
                        }
                    }
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        // A null lookup means the focus was not on a date line, so an empty list is returned.
        String value = featureMap.get(Position.of(focus));
        if (value != null) {
            return Collections.singletonList(
                    new Feature(getName(), value));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
}
