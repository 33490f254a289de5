/*
 * A feature that only carries a named list of sub-features. Its numeric value is fixed at 0.0 and
 * getValue throws, so code must read getFeatures instead.
 */
package com.dorsadex.nlp.uima.feature.executor;

import java.util.List;

public class TransformableFeature extends com.dorsadex.vds.sdk.api.nlp.fe.Feature {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Serialized with the feature, so that written instances keep the sub-features for training.
	 */
	protected List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features;
	
	private static final String UNSUPPORTED_OPERATION_EXCEPTION_MESSAGE = 
			"This is a temporary place-holder feature that cannot be written by most data writers.";

	public TransformableFeature(String name, List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features) {
		super(name, 0.0);
		this.features = features;
	}
	
	@Override
	public double getValue() {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_EXCEPTION_MESSAGE);
	}
	
	/**
	 * Returns the stored list itself, not a copy; it is null if the constructor got null.
	 */
	public List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> getFeatures() {
		return features;
	}
}
