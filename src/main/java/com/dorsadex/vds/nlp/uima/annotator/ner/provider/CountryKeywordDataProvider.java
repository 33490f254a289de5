/*
 * Supplies ISO 3166-1 country names, reduced to lowercase letters and spaces, as the keyword list
 * of a dictionary annotator.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner.provider;

import com.dorsadex.nlp.uima.util.Iso31661;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Country names of ISO 3166-1 as dictionary keywords.
 */
public class CountryKeywordDataProvider implements DictionaryProvider<String> {

    /**
     * Builds a new list on every call. Adjacent non-letters each become a space, so a name like
     * "Korea, Republic of" gives "korea  republic of" with two spaces. Accented letters also
     * become spaces.
     */
    @Override
    public Collection<String> getDictionary() {
        // Names are lowercased with non-letters turned into spaces, e.g. "Guinea-Bissau" becomes
        // "guinea bissau".
        return Iso31661.getCountryNames().stream()
                .map(name -> name.toLowerCase().replaceAll("[^a-zA-Z]", " "))
                .collect(Collectors.toList());
    }
}
