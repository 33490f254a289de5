/*
 * For an annotation whose covered text contains at least one date, emits the tokens of one
 * neighbouring annotation on each side as features named with _Pre and _Follow suffixes. Otherwise
 * it emits nothing. Neighbours come from the Document's selectPreceding and selectFollowing, and
 * their tokens come from JCasUtil.selectCovered.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Date context tokens
 * check if token contains a date
 * if yes, adds the tokens covered by the first of the two preceding and
 * the first of the two following annotations to features list
 */
public class DateContextTokensFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "DateContextTokens";

    public DateContextTokensFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        // Only whether the count is above zero matters; the actual number of dates is discarded.
        boolean isDate = Utilities.getDateCountInString(annotation.getCoveredText()) > 0;
        if (isDate) {
            // Asks for up to two preceding annotations of any type and keeps whichever comes first
            // in the returned collection, or null if there are none.
            Annotation preAnnotation = Iterables.getFirst(document.selectPreceding(Annotation.class, annotation, 2), null);
            if (preAnnotation != null) {
                // Each covered Token gives one feature with its trimmed text, and a neighbour
                // covering no tokens adds nothing.
                features.addAll(JCasUtil.selectCovered(Token.class, preAnnotation).stream()
                        .map(t -> new Feature(getName() + "_Pre", t.getCoveredText().trim()))
                        .collect(Collectors.toList()));
            }
            Annotation followingAnnotation = Iterables.getFirst(document.selectFollowing(Annotation.class, annotation, 2), null);
            if (followingAnnotation != null) {
                features.addAll(JCasUtil.selectCovered(Token.class, followingAnnotation).stream()
                        .map(t -> new Feature(getName() + "_Follow", t.getCoveredText().trim()))
                        .collect(Collectors.toList()));
            }
        }
        // Preceding-token features always come before following-token features.
        return features;
    }
}
