/*
 * Looks up a whole text in a dictionary read once through
 * DictionaryReplacementNormalizer.readDictionary. It returns the mapped value, or else the input
 * itself.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DictionaryReplacementNormalizer;

import java.util.Map;

/**
 * Replaces a document text by the value the gold data gave it: the KEY,VALUE dictionary
 * "text-to-value.csv" maps lower-cased texts to values. An unknown text stays as it is.
 */
public class MapDocumentTextToValueNormalizer implements Normalizer {

    private final Resource resource;
    private transient Map<String, String> dictionary;

    public MapDocumentTextToValueNormalizer(Resource resource) {
        this.resource = resource;
    }

    @Override
    public String normalize(String input) {
        if (input == null) {
            return null;
        }
        if (dictionary == null) {
            dictionary = DictionaryReplacementNormalizer.readDictionary(resource);
        }
        // Only the input is lower-cased; CSV keys are used as written, so a key holding capitals
        // never matches, and a miss returns the input in its original case.
        return dictionary.getOrDefault(input.toLowerCase(), input);
    }
}
