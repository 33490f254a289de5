/*
 * Supplies a keyword set for feature extractors, built on the first get() call and then cached.
 * The keywords come from the context's "keywords" parameter when it is set and is a Collection;
 * otherwise they come from the overridable getKeywords(), which returns an empty set here.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.generic.config;

import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides a configurable dictionary for feature extractors.
 */
public class GenericClassificationFeatureExtractorsDictionaryProvider implements DataProvider<Collection<String>> {
    private IeConfigurationContext context;
    private Set<String> keywordsDictionary;

    public GenericClassificationFeatureExtractorsDictionaryProvider(IeConfigurationContext context) {
        this.context = context;
    }

    @Override
    public Collection<String> get() {
        // Null only before the first build; the built set is never null, so even an empty
        // dictionary is cached and the context is read only once.
        if (keywordsDictionary == null) {
            keywordsDictionary = initKeywordsDictionary(context);
        }
        return keywordsDictionary;
    }

    @SuppressWarnings("unchecked")
    private Set<String> initKeywordsDictionary(ConfigurationContext context) {
        // Check for 'keywords' parameter first
        Object keywords = context.getParameter("keywords");

        if (keywords == null) {
            keywords = getKeywords();
        } else {
            // A value of any other type, such as a single String, fails at once instead of being
            // copied.
            if (!(keywords instanceof Collection)) {
                throw new IllegalConfigurationException(
                        String.format("Configuration expect keywords parameter as Collection, but actual type is %s",
                                keywords.getClass().getSimpleName()));
            }
        }
        // Copying into a HashSet drops duplicate keywords; a null from getKeywords would make this
        // constructor throw NullPointerException.
        return new HashSet<>((Collection<String>) keywords);
    }

    /**
     * Allows to create dictionary from configuration.
     *
     * @return list of keywords.
     */
    protected Collection<String> getKeywords() {
        return Collections.emptySet();
    }

}
