/*
 * Supplies a keyword collection lazily. The first call to get reads the "keywords" parameter from
 * the context, falls back to getKeywords when the parameter is absent, copies the result into a
 * HashSet and caches it for later calls. Subclasses can override getKeywords to provide a default
 * list; the base version yields an empty set.
 */
package com.dorsadex.automl.hypermodel.classify;

import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GenericClassificationFeatureExtractorsDictionaryProvider implements DataProvider<Collection<String>> {
    private IeConfigurationContext context;
    private Set<String> keywordsDictionary;

    public GenericClassificationFeatureExtractorsDictionaryProvider(IeConfigurationContext context) {
        this.context = context;
    }

    @Override
    public Collection<String> get() {
        if (keywordsDictionary == null) keywordsDictionary = initKeywordsDictionary(context);
        return keywordsDictionary;
    }

    private Set<String> initKeywordsDictionary(ConfigurationContext context) {
        Object keywords = context.getParameter("keywords");
        if (keywords == null) {
            keywords = getKeywords();
        } else if (!(keywords instanceof Collection)) {
            // A non-null value of any type other than Collection fails at once. For example, a
            // String value gives a message naming String.
            throw new IllegalConfigurationException(String.format("Configuration expect keywords parameter as " +
                    "Collection, but actual type is %s", keywords.getClass().getSimpleName()));
        }
        // Copying into a HashSet removes duplicates, so ["a", "a", "b"] becomes a two-element set.
        return new HashSet<>((Collection<String>) keywords);
    }

    protected Collection<String> getKeywords() {
        return Collections.emptySet();
    }
}
