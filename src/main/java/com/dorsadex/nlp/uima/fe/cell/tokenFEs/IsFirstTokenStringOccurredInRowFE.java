/*
 * Emits the feature "1" for a token focus when no earlier token in its row has the same trimmed
 * text, so that only the first occurrence of a repeated string in a row gets it. The covering row
 * comes from the shared covering-annotation cache, and the row's tokens come from the document. A
 * focus that is not a Token, or that has no covering row, gets an empty list.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class IsFirstTokenStringOccurredInRowFE<FOCUS_T extends Annotation>
        extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "IFTSOIR";
    private static final CoveringAnnotationCache cache =
            SingleCoveringAnnotationCache.getCache();

    public IsFirstTokenStringOccurredInRowFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(final Document document, final FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        List<Feature> result = new ArrayList<>();
        if (!(focusAnnotation instanceof Token)) {
            return result;
        }

        final Token token = (Token) focusAnnotation;
        String firstTokenString = focusAnnotation.getCoveredText().trim();

        Collection<RowAnnotation> rowAnnotations =
                cache.getCoveringAnnotations(document, RowAnnotation.class, token);
        // Only the first row the cache returns is used, so a token covered by several rows is
        // judged against one of them.
        RowAnnotation rowAnnotation = Iterables.getFirst(rowAnnotations, null);
        if (rowAnnotation == null) { return result; }

        boolean doTokensHaveSameString = false;
        List<Token> rowTokens = document.selectCovered(Token.class, rowAnnotation);
        // The scan stops at the first token whose trimmed text matches, in the order selectCovered
        // returns the row's tokens.
        for (Token t : rowTokens) {
            if (t.getCoveredText().trim().equals(firstTokenString)) {
                // the first token in the row with this string decides
                doTokensHaveSameString = t == token;
                break;
            }
        }

        // An absent feature, not a "0" feature, marks a later occurrence.
        if (doTokensHaveSameString) {
            result.add(new Feature(getName(), "1"));
        }

        return result;
    }
}
