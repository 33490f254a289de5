/*
 * Declares a feature extractor for a parent element that also exposes the extractors applied to
 * its child elements.
 */
package com.dorsadex.vds.nlp.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;

public interface CompositeFeatureExtractor<PARENT_FOCUS extends Element, CHILDREN_FOCUS extends Element> extends
    FeatureExtractor<PARENT_FOCUS> {

  Collection<FeatureExtractor<CHILDREN_FOCUS>> getChildrenFeatureExtractors();
}
