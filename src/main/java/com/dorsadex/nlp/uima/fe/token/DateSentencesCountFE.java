/*
 * Counts how many sentences inside the focus annotation contain at least one date, as judged by
 * Utilities.getDateCountInString, and emits that count as a single feature only when it is above
 * zero.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Sentence;

public class DateSentencesCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "DateSentencesCount";

    public DateSentencesCountFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(final Document dataPoint, final FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        int datesCount = 0;

        // Only sentences lying wholly within the focus span are counted, and a sentence holding
        // three dates still adds just one.
        for (Sentence sentence: JCasUtil.selectCovered(Sentence.class, focusAnnotation)) {
            if (Utilities.getDateCountInString(sentence.getCoveredText()) > 0) {
                datesCount++;
            }
        }

        // Returns an empty list when no sentence has a date.
        if (datesCount > 0) {
            features.add(new Feature(getName(), datesCount));
        }

        return features;
    }
}
