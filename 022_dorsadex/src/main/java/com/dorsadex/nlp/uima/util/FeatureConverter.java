package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.feature.executor.TransformableFeature;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.cleartk.ml.Feature;

public class FeatureConverter {
	private FeatureConverter() {
	}

	/**
	 * Only one level of nesting is converted: the inner features of a TransformableFeature become
	 * plain cleartk Features with the same name and value.
	 */
	public static Feature convertSdkFeatureToCleartk(com.dorsadex.vds.sdk.api.nlp.fe.Feature feature) {
		if (feature instanceof TransformableFeature) {
			TransformableFeature compositeFeature = (TransformableFeature) feature;
			List<Feature> innerFeatures = compositeFeature.getFeatures().stream()
					.map(f -> new Feature(f.getName(), f.getValue()))
					.collect(Collectors.toList());
			return new org.cleartk.ml.feature.transform.TransformableFeature(compositeFeature.getName(), innerFeatures);
		}
		return new Feature(feature.getName(), feature.getValue());
	}

	// convert org.cleartk.ml.feature.transform.TransformableFeature to com.dorsadex.nlp.uima.feature.executor.TransformableFeature
	public static Function<org.cleartk.ml.feature.transform.TransformableFeature, TransformableFeature> convertClearTkToSdkTransformableFeature() {
		// Each inner cleartk feature becomes an SDK feature, so every inner value must parse as a
		// double.
		return compositeFeature -> new TransformableFeature(compositeFeature.getName(),
				compositeFeature.getFeatures()
						.stream().map(FeatureConverter::convertCleartkToMlSdkFeature)
						.collect(Collectors.toList()));

	}

	public static Function<TransformableFeature, org.cleartk.ml.feature.transform.TransformableFeature> convertSdkToClearTkTransformableFeature() {
		return compositeFeature -> new org.cleartk.ml.feature.transform.TransformableFeature(compositeFeature.getName(),
				compositeFeature.getFeatures()
						.stream().map(FeatureConverter::convertSdkFeatureToCleartk)
						.collect(Collectors.toList()));
	}

	/**
	 * The value is turned into text and then parsed, so Integer 3 becomes 3.0; non-numeric text,
	 * or a null value (which becomes "null"), throws NumberFormatException.
	 */
	public static com.dorsadex.vds.sdk.api.nlp.fe.Feature convertCleartkToMlSdkFeature(Feature f) {
		return new com.dorsadex.vds.sdk.api.nlp.fe.Feature(f.getName(), Double.parseDouble(f.getValue() + ""));
	}
}
