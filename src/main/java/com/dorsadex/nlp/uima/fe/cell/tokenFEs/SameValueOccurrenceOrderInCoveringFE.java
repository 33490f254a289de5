/*
 * Gives a token its occurrence number among tokens with the same text inside the first covering
 * annotation of the focus type. extract looks up the covering annotations, first through the
 * shared covering cache and then through JCasUtil. It then walks the tokens of the token's own
 * runtime class inside the first covering annotation and counts equal values up to and including
 * the token. The count is returned as a single string-valued feature.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/*
 *   SameValueOccurrenceOrderInCovering: Indicates occurrences number of same token value covering annotation
 */
public class SameValueOccurrenceOrderInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation>
        extends BaseFeatureExtractor<SEARCH_T> {

    private Class<FOCUS_T> focusClass;

    public SameValueOccurrenceOrderInCoveringFE(final Class<FOCUS_T> focusClass) {
        super("TSVOICFE_");
        this.focusClass = focusClass;
    }

    @Override
    public Collection<Feature> extract(final Document document, final SEARCH_T token) throws FeatureExtractorException {
        // No feature is produced when the focus class is the token's own class or a subclass of
        // it.
        if (token.getClass().isAssignableFrom(focusClass)) {
            return Collections.emptyList();
        }
        final List<Feature> features = new ArrayList<>();
        Collection<FOCUS_T> coveringAnnotations = null;

        // The cache result is used when it is non-empty, otherwise the JCasUtil result; if both
        // are empty or null, no feature is produced.
        if ((coveringAnnotations = SingleCoveringAnnotationCache.CACHE.getCoveringAnnotations(document, focusClass, token)) != null && !coveringAnnotations.isEmpty()) {
            // retrieve covering
        } else if ((coveringAnnotations = JCasUtil.selectCovered(focusClass, token)) != null && !coveringAnnotations.isEmpty()) {
            // retrieve covering manually

        } else {
            // no covering annotation
            return Collections.emptyList();
        }

        // Only the first covering annotation is used, so a token lying inside several of them is
        // counted within that one alone.
        FOCUS_T firstLine = Iterables.getFirst(coveringAnnotations, null);
        if (firstLine == null) {
            return Collections.emptyList();
        }

        final String loweredToken = token.getCoveredText().trim().toLowerCase();
        // Selecting by the token's runtime class means only tokens of exactly the same type are
        // compared.
        final List<SEARCH_T> tokensInLine = document.selectCovered((Class<SEARCH_T>) token.getClass(), firstLine);
        int order = 0;

        // Values are compared trimmed and lowercased: in a line "a b A c a", the first "a" gets 1
        // and the last "a" gets 3. If the token never appears in the list, the result is the total
        // count of equal values.
        for (final SEARCH_T tokenInLine : tokensInLine) {
            if (tokenInLine.equals(token)) {
                order++;
                break;
            } else if (loweredToken.equals(tokenInLine.getCoveredText().trim().toLowerCase())) {
                order++;
            }
        }
        features.add(new Feature(getName(), String.valueOf(order)));
        return features;
    }
}
