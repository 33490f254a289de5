/*
 * Emits a fixed feature for an element whenever the token just before it contains any dictionary
 * keyword as a substring. The init hook loads the keywords and builds the one-entry feature list
 * once, and extract reads both on every call, so init must run before any extraction.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.provider.fe;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Adds a feature when the token preceding the element contains one of the dictionary keywords.
 */
@DependsOn(Token.class)
@FeatureName(PrecedingContainsKeywordsFE.FEATURE_NAME)
public class PrecedingContainsKeywordsFE<F extends Element> implements FeatureExtractor<F> {
    public static final String FEATURE_NAME = "PrcsCntnsKwrds_";

    private Collection<String> keywords;

    private DictionaryProvider<String> dictionaryProvider;
    private transient List<Feature> extractedFeatures;

    public PrecedingContainsKeywordsFE(DictionaryProvider<String> dictionaryProvider) {
        this.dictionaryProvider = dictionaryProvider;
    }

    @OnInit
    public void initialize() {
        keywords = dictionaryProvider.getDictionary();
        // CollectionUtils.isEmpty counts both a null and an empty dictionary as empty, so either
        // one fails initialisation.
        if (CollectionUtils.isEmpty(keywords)) {
            throw new SdkException("Empty keywords for Preceding Contains Keyword FE");
        }

        // The same immutable one-element list is returned for every match, so callers must not
        // modify it.
        extractedFeatures = Collections.singletonList(new Feature(FEATURE_NAME, 1.0));
    }

    @Override
    public Collection<Feature> extract(Document nlpDocument, F element) {
        // Only one preceding token is requested; if the element has none, the Optional is empty
        // and no feature is produced.
        Optional<Token> nextToken = nlpDocument.findPrevious(Token.class, element, 1).stream().findFirst();
        if (nextToken.isPresent() && containsKeyword(nextToken.get().getText())) {
            return extractedFeatures;
        }
        return Collections.emptyList();
    }

    private boolean containsKeyword(String text) {
        // Only the token text is lower-cased, so for example 'Total:' becomes 'total:' and matches
        // the keyword 'total'.
        String textValue = text.toLowerCase();
        return keywords.stream().anyMatch(textValue::contains);
    }
}
