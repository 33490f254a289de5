package com.dorsadex.vds.sdk.api.nlp.fe;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;

/**
 * Common interface for extracting features
 */
@Api
@Experimental
public interface FeatureExtractor<T extends Element> {

    /**
     * Extracts features
     *
     * @param document document the element belongs to
     * @param element  element to extract features for
     * @return a collection of extracted features
     */
    Collection<Feature> extract(Document document, T element);
}
