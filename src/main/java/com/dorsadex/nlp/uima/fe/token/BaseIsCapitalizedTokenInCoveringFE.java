/*
 * Works out once per document which capitalized tokens inside search elements get the value-1
 * feature and which get the value-0 feature, then serves those results token by token. onInit must
 * run first to build the two shared features and the two token sets. onDocumentStart fills the
 * sets, extract reads them, and onDocumentComplete empties them so one document's tokens do not
 * carry into the next. Subclasses choose the positive tokens and the feature name. A token covered
 * by two search elements can end up in both sets; extract then prefers the positive feature.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Marks capitalized tokens covered by search elements with a positive or a negative feature,
 * depending on the tokens chosen by {@link #getTokensWithPositiveFeature(List)}.
 *
 * @param <F> - Element
 * @param <S> - search Element
 */
@DependsOn(Token.class)
public abstract class BaseIsCapitalizedTokenInCoveringFE<F extends Element, S extends Element> implements FeatureExtractor<F> {
    /**
     * Element type whose covered tokens are examined; fixed at construction.
     */
    private Class<S> searchClass;

    private transient Feature positiveFeature;
    private transient Feature negativeFeature;

    private transient Set<Token> elementsWithPositiveFeature;
    private transient Set<Token> elementsWithNegativeFeature;

    public BaseIsCapitalizedTokenInCoveringFE(Class<S> searchClass) {
        this.searchClass = searchClass;
    }

    @OnInit
    public void onInit() {
        final String featureName = getFeatureName(searchClass);
        positiveFeature = new Feature(featureName, 1);
        negativeFeature = new Feature(featureName, 0);
        elementsWithPositiveFeature = new HashSet<>();
        elementsWithNegativeFeature = new HashSet<>();
    }

    @OnDocumentStart
    public void onDocumentStart(Document doc, Class<F> focusAnnotation) {
        // Only token focus types are handled; for any other focus the sets stay empty, so extract
        // returns no features.
        if (!Token.class.isAssignableFrom(focusAnnotation)) {
            return;
        }

        Collection<S> elementsCollection = doc.findAll(searchClass);
        elementsCollection.forEach(elementPivot -> {
            // Tokens are tested after trimming, so blank tokens drop out; for example " Apple"
            // qualifies and "apple" does not.
            final List<Token> tokensToSearch = doc.findCovered(Token.class, elementPivot).stream()
                    .filter(token -> isFirstCharUpperCase(token.getText().trim())).collect(Collectors.toList());
            if (!tokensToSearch.isEmpty()) {
                final List<Token> positiveToken = getTokensWithPositiveFeature(tokensToSearch);
                elementsWithPositiveFeature.addAll(positiveToken);

                // Capitalized tokens the subclass did not select become negatives; for example
                // [Acme, Corp, Inc] with [Acme] selected yields the negatives Corp and Inc.
                tokensToSearch.removeAll(positiveToken);
                elementsWithNegativeFeature.addAll(tokensToSearch);
            }
        });
    }

    /**
     * Receives a non-empty list of capitalized tokens from one search element, in the order
     * findCovered returned them; the tokens it returns get value 1.
     */
    protected abstract List<Token> getTokensWithPositiveFeature(List<Token> tokensToSearch);

    private static boolean isFirstCharUpperCase(String text) {
        // A null or blank string has no first character to test.
        if (text == null || StringUtils.isBlank(text)) {
            return false;
        }
        return Character.isUpperCase(text.charAt(0));
    }

    @Override
    public Collection<Feature> extract(Document doc, F elementFromTP) {
        // A token in neither set, such as a lowercase token or one outside every search element,
        // yields an empty collection.
        if (Token.class.isAssignableFrom(elementFromTP.getClass())) {
            Token token = (Token) elementFromTP;
            if (elementsWithPositiveFeature.contains(token)) {
                return Collections.singletonList(positiveFeature);
            } else if (elementsWithNegativeFeature.contains(token)) {
                return Collections.singletonList(negativeFeature);
            }
        }

        return Collections.emptyList();
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        elementsWithPositiveFeature.clear();
        elementsWithNegativeFeature.clear();
    }

    /**
     * Called once in onInit; the returned name is shared by both feature values.
     */
    protected abstract String getFeatureName(Class<S> searchClass);
}
