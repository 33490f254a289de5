/*
 * Returns the same empty, immutable list for every document and focus element, so it adds no
 * features whatever the input, for any Element type.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

/**
 * Feature extractor that produces no features.
 */
public class EmptyFeatureExtractor<T extends Element> implements FeatureExtractor<T> {

    @Override
    public Collection<Feature> extract(Document document, T focusElement) {
        // Callers must not add to this result, since Collections.emptyList rejects changes.
        return Collections.emptyList();
    }
}
