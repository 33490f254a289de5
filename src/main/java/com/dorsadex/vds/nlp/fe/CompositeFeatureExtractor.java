/*
 * Extractor on a parent element type that also returns a collection of extractors for a second,
 * child element type.
 */
package com.dorsadex.vds.nlp.fe;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;

public interface CompositeFeatureExtractor<PARENT_FOCUS extends Element,
    CHILDREN_FOCUS extends Element>
    extends com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<PARENT_FOCUS> {

  Collection<com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<CHILDREN_FOCUS>> getChildrenFeatureExtractors();

}
