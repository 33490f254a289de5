/*
 * Merges several string dictionaries into one, asking every provider afresh on each getDictionary
 * call.
 */
package com.dorsadex.vds.sdk.nlp.component.dictionary;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Union of the entries of several dictionaries.
 */
public class MultiDictionaryDataProvider implements DictionaryProvider<String> {

    private final List<DictionaryProvider<String>> providers;

    @SafeVarargs
    public MultiDictionaryDataProvider(DictionaryProvider<String>... providers) {
        // The list is a fixed-size view over the varargs array.
        this.providers = Arrays.asList(providers);
    }

    /**
     * For the JSON reader of the experiment configuration, which then sets providers.
     */
    private MultiDictionaryDataProvider() {
        // getDictionary needs the providers to be set before it is called.
        this.providers = null;
    }

    @Override
    public Collection<String> getDictionary() {
        // Entries keep the order of the providers and then of each provider's entries, and a
        // keyword in several dictionaries appears once. CSV providers reread their resource on
        // every call.
        Set<String> dictionary = new LinkedHashSet<>();
        providers.forEach(provider -> dictionary.addAll(provider.getDictionary()));
        return dictionary;
    }
}
