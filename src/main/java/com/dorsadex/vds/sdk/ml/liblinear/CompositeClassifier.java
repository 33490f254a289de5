/*
 * Groups named classifiers in a fixed order for a search to choose among; it holds the map and
 * nothing more.
 */
package com.dorsadex.vds.sdk.ml.liblinear;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.ml.Classifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Several named classifiers, of which the best algorithm search picks one. The names are the
 * training arguments of the composite ML config.
 */
@Api
@Experimental
public class CompositeClassifier implements Classifier {

    private final Map<String, Classifier> classifiersMap;

    public CompositeClassifier(Map<String, Classifier> classifiersMap) {
        // Copied into a LinkedHashMap that keeps the given map's iteration order, so later changes
        // to the caller's map are not seen here.
        this.classifiersMap = new LinkedHashMap<>(classifiersMap);
    }

    public Map<String, Classifier> getClassifiersMap() {
        return classifiersMap;
    }
}
