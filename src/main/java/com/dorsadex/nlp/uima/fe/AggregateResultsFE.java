/*
 * Combines several feature extractors into one. extract runs each child on the same document and
 * element and appends all their features to one list. The constructor copies the children into a
 * HashSet, so duplicates collapse and the run order, and so the output order, is not fixed.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.CompositeFeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@FeatureName(AggregateResultsFE.FEATURE_NAME)
public class AggregateResultsFE<E extends Element> implements CompositeFeatureExtractor<E, E> {
	public static final String FEATURE_NAME = "BND";

	private final Set<FeatureExtractor<E>> featureExtractors;

	public AggregateResultsFE(Set<FeatureExtractor<E>> featureExtractors) {
		this.featureExtractors = new HashSet<>(featureExtractors);
	}

	@Override
	public Collection<Feature> extract(Document document, E e) {
		Collection<Feature> features = new ArrayList<>();
		featureExtractors.forEach(fe -> features.addAll(fe.extract(document, e)));
		return features;
	}

	/**
	 * Returns the internal set itself, so a caller that changes it changes which children run.
	 */
	public Collection<FeatureExtractor<E>> getChildrenFeatureExtractors() {
		return featureExtractors;
	}

}
