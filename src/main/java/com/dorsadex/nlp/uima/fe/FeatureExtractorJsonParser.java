/*
 * Turns a JSON list of feature extractors into initialised instances. The text is deserialised
 * through JsonSerializationUtil, and each extractor is given the parameter map before being added
 * to the result.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Util class to parse json representation of {@link FeatureExtractor} objects
 */
public class FeatureExtractorJsonParser {
    /**
     * Parsing json representation of feature extractors
     */
    public List<FeatureExtractor<?>> createFeatureExtractorsFromJson(String json, Map<String, String> parameters) throws FeatureExtractorInitializationException {
        List<FeatureExtractor<?>> fes = new ArrayList<>();
        // A null reference or the literal text "null" yields an empty, mutable list instead of an
        // error.
        if (json == null || json.equals("null")) {
            return fes;
        }
        try {
            final List<FeatureExtractor<?>> jsonFEs = JsonSerializationUtil.readObjectFromString(json);
            for (FeatureExtractor<?> fe : jsonFEs) {
                // Extractors are initialised in JSON order, and an exception thrown from one init
                // stops the rest.
                fe.init(parameters);
                fes.add(fe);
            }
        } catch (IOException e) {
            // Parse failures surface as the initialisation exception, with the IOException as its
            // cause.
            throw new FeatureExtractorInitializationException(e);
        }
        return fes;
    }
}
