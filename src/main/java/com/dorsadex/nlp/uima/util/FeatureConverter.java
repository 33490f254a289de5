/*
 * Converts features in both directions between ClearTK's Feature and TransformableFeature and the
 * SDK's Feature and TransformableFeature. Composite features are mapped by applying the
 * single-feature converters to each inner feature. From ClearTK to SDK there are two converters:
 * one parses the value's text as a double, the other also handles booleans and arbitrary values.
 * Composites always use the parsing converter for their inner features.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.feature.executor.TransformableFeature;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.cleartk.ml.Feature;

public class FeatureConverter {
	private FeatureConverter() {
	}

	/**
	 * An SDK TransformableFeature becomes a ClearTK one whose inner features are rebuilt as plain
	 * ClearTK features by name and value; any other feature keeps its name and value.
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
		// Each inner feature goes through convertCleartkToMlSdkFeature, so every inner value must
		// parse as a double.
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

	public static com.dorsadex.vds.sdk.api.nlp.fe.Feature convertCleartkToMlSdkFeature(Feature f) {
		// The value is turned into text and parsed: Integer 3 gives "3" and then 3.0, while true
		// or "abc" throw NumberFormatException, and a null value becomes "null" and fails the same
		// way.
		return new com.dorsadex.vds.sdk.api.nlp.fe.Feature(f.getName(), Double.parseDouble(f.getValue() + ""));
	}

	/**
	 * For features of any value type, as the UIMA extractors give them: a number keeps its value, a
	 * boolean becomes 1.0 or 0.0, any other value is joined to the name as ClearTK's name/value
	 * encoders do, so "text" = "abc" becomes "text_abc" with 1.0.
	 */
	public static com.dorsadex.vds.sdk.api.nlp.fe.Feature convertCleartkToSdkFeature(Feature f) {
		// Composites take the parsing path for their inner features, so a boolean inner value
		// throws here although a top-level boolean is accepted.
		if (f instanceof org.cleartk.ml.feature.transform.TransformableFeature) {
			return convertClearTkToSdkTransformableFeature().apply((org.cleartk.ml.feature.transform.TransformableFeature) f);
		}
		Object value = f.getValue();
		if (value instanceof Number) {
			return new com.dorsadex.vds.sdk.api.nlp.fe.Feature(f.getName(), ((Number) value).doubleValue());
		}
		if (value instanceof Boolean) {
			return new com.dorsadex.vds.sdk.api.nlp.fe.Feature(f.getName(), (Boolean) value ? 1.0 : 0.0);
		}
		// A null value also takes this path and gives a name ending in _null.
		return new com.dorsadex.vds.sdk.api.nlp.fe.Feature(f.getName() + "_" + value, 1.0);
	}

	public static List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> convertCleartkToSdkFeatures(Collection<Feature> features) {
		// Results keep the iteration order of the input collection.
		return features.stream().map(FeatureConverter::convertCleartkToSdkFeature).collect(Collectors.toList());
	}
}
