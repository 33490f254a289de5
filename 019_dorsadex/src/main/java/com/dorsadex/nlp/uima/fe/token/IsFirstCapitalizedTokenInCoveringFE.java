package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Returns 1 if the search token starts with a capital letter and no token before it
 * among the tokens covered by the search annotation starts with a capital letter.
 */
public class IsFirstCapitalizedTokenInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation>
        extends BaseFeatureExtractor<SEARCH_T> {

    private final static CoveringAnnotationCache CACHE = new CoveringAnnotationCache(
            10_000L,
            3L);

    private static final String FEATURE_NAME = "IsFirstCapitalizedTokenInCovering";

    private Class<FOCUS_T> focusClass;

    public IsFirstCapitalizedTokenInCoveringFE(Class<FOCUS_T> focusClass) {
        // The feature name embeds the focus class simple name, so instances built for different
        // classes emit distinct features.
        super(Feature.createName(FEATURE_NAME + focusClass.getSimpleName()));
        this.focusClass = focusClass;
    }

    @Override
    public Collection<Feature> extract(Document view, SEARCH_T searchToken) throws FeatureExtractorException {
        // No feature at all for a non-Token, blank text, or a first non-blank character not of
        // type 'X'. A 0 therefore means the token qualifies but an earlier one does too.
        if (!(searchToken instanceof Token)) {
            return Collections.emptyList();
        }
        Token token = (Token) searchToken;
        if (token.getCoveredText().trim().isEmpty()) {
            return Collections.emptyList();
        }
        char charType = Utilities.getCharType(token.getCoveredText().trim().charAt(0));
        if (charType!='X') {
            return Collections.emptyList();
        }
        Collection<Token> allTokens = JCasUtil.selectCovered(
                Token.class,
                searchToken
        );

        boolean firstInCovering = true;
        // Walks the tokens in index order up to the token itself, so later tokens are never
        // inspected. Blank tokens are skipped, and one earlier token starting with type 'X' is
        // enough for 0.
        for (Token previousToken : allTokens) {
            if (previousToken.equals(token)) {
                break;
            }
            if (previousToken.getCoveredText().trim().isEmpty()) {
                continue;
            }
            charType = Utilities.getCharType(previousToken.getCoveredText().trim().charAt(0));
            if (charType=='X') {
                firstInCovering = false;
                break;
            }
        }

        return Collections.singletonList(new Feature(getName(), firstInCovering ? "1" : "0"));
    }

}
