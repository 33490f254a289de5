package com.dorsadex.nlp.uima.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementations change the given map in place.
 */
public interface FeatureConverter {

    /**
     * Processes the given features and does some changes on them, valid changes are
     * edit, delete, add
     *
     * @param features a map of key value pairs
     */
    void process(Map<String, Object> features);

    /**
     * Processes with no arguments of the caller.
     */
    default void process() {
        process(new HashMap<>());
    }

}
