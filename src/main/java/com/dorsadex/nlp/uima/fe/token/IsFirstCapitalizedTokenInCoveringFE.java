/*
 * Decides whether a capitalized token is the first such token inside its covering annotation, by
 * two routes. The UIMA route, extract(Document, SEARCH_T), works on cleartk tokens. It finds the
 * covering focusClass annotation through a shared cache and scans the tokens before the search
 * token. The SDK route builds a BaseIsCapitalizedTokenInCoveringFE for the same covering class in
 * onInit, then forwards document start, extract and document completion to it. Both routes report
 * under the name from getName().
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Returns 1 if the search token starts with a capital letter and no token before it
 * among the tokens covered by the first focusClass annotation covering it starts with a capital letter.
 */
@DependsOn(com.dorsadex.vds.sdk.api.nlp.model.Token.class)
@FeatureName(IsFirstCapitalizedTokenInCoveringFE.FEATURE_NAME)
public class IsFirstCapitalizedTokenInCoveringFE<FOCUS_T, SEARCH_T extends Annotation>
        extends BaseFeatureExtractor<SEARCH_T> implements FeatureExtractor<Element> {

    /**
     * Static, so every instance, whatever its focus class, shares one cache.
     */
    private final static CoveringAnnotationCache CACHE = new CoveringAnnotationCache(
            10_000L,
            3L);

    public static final String FEATURE_NAME = "IsFirstCapitalizedTokenInCovering";

    private Class<FOCUS_T> focusClass;
    /**
     * Null until onInit runs, so onInit must come before the three SDK calls that delegate to it.
     */
    private transient BaseIsCapitalizedTokenInCoveringFE<Element, Element> elementFE;

    public IsFirstCapitalizedTokenInCoveringFE(Class<FOCUS_T> focusClass) {
        // The name joins FEATURE_NAME with the covering class's simple name, so extractors for
        // different covering classes get distinct names.
        super(Feature.createName(FEATURE_NAME + focusClass.getSimpleName()));
        this.focusClass = focusClass;
    }

    @Override
    public Collection<Feature> extract(Document view, SEARCH_T searchToken) throws FeatureExtractorException {
        // Non-tokens, blank tokens and tokens whose first trimmed character is not of type 'X' get
        // no feature at all, rather than "0".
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
        // The first covering focusClass annotation from the cache bounds the scan. If none covers
        // the token, getFirst falls back to the search token itself, so only tokens inside its own
        // span are scanned.
        Collection<Token> allTokens = JCasUtil.selectCovered(
                Token.class,
                Iterables.getFirst(CACHE.getCoveringAnnotations(view, (Class<Annotation>) focusClass, searchToken), searchToken)
        );

        boolean firstInCovering = true;
        // The loop looks only at tokens before the search token and stops on reaching it. For
        // tokens A, B, C where A and C start with type 'X', C gets "0" because of A, while A gets
        // "1".
        for (Token previousToken : allTokens) {
            if (previousToken.equals(token)) {
                break;
            }
            // Blank tokens are skipped because charAt(0) would fail on their empty trimmed text.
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

    @OnInit
    public void onInit() {
        elementFE = createElementFE(focusClass);
        elementFE.onInit();
    }

    @OnDocumentStart
    public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document document, Class<Element> elementClass) {
        elementFE.onDocumentStart(document, elementClass);
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        return elementFE.extract(document, element);
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        elementFE.onDocumentComplete();
    }

    /**
     * SDK form for SDK covering classes ({@code Line}, {@code Cell}): tokens whose first character is upper case
     * inside each covering element; the first of them gets 1, the others 0.
     */
    @SuppressWarnings("unchecked")
    private BaseIsCapitalizedTokenInCoveringFE<Element, Element> createElementFE(Class<?> coveringClass) {
        return new BaseIsCapitalizedTokenInCoveringFE<Element, Element>((Class<Element>) coveringClass) {
            @Override
            protected List<com.dorsadex.vds.sdk.api.nlp.model.Token> getTokensWithPositiveFeature(
                    List<com.dorsadex.vds.sdk.api.nlp.model.Token> tokens) {
                // Only the first token of the list is marked positive. The list must be non-empty,
                // since get(0) throws IndexOutOfBoundsException on an empty one.
                return Collections.singletonList(tokens.get(0));
            }

            @Override
            protected String getFeatureName(Class<Element> searchClass) {
                // Calls the outer instance's getName(), so the SDK route uses the same feature
                // name as the UIMA route.
                return getName();
            }
        };
    }
}
