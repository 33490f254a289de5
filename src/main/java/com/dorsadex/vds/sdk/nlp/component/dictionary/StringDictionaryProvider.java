/*
 * Wraps a ready list of strings as a dictionary.
 */
package com.dorsadex.vds.sdk.nlp.component.dictionary;

import java.util.Collection;
import java.util.List;

/**
 * Dictionary given as a list of strings.
 */
public class StringDictionaryProvider implements DictionaryProvider<String> {

    private final List<String> dictionary;

    public StringDictionaryProvider(List<String> dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public Collection<String> getDictionary() {
        // Returns the held list itself, so later changes to that list show in the dictionary.
        return dictionary;
    }
}
