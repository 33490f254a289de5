package com.dorsadex.nlp.uima.encoder;

import com.google.common.collect.Maps;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.features.HashingFeatureEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.UnifiedEncodedFeature;

import de.bwaldvogel.liblinear.FeatureNode;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.Objects;

/**
 * Maps hashed feature names to liblinear indices in first-seen order. Index 1 is reserved for the
 * bias.
 */
public class InMemoryFeatureEncoder implements FeaturesEncoder<FeatureNode[]>, HashingFeatureEncoder {
	private static final long serialVersionUID = 1L;
	protected boolean isFinalized = false;
	protected Long2IntOpenHashMap mapping = new Long2IntOpenHashMap();
	
	private static final int BIAS_INDEX = 1;
	
	@Override
	public FeatureNode[] encodeAll(Iterable<Feature> extracted) {
		//numbers should start at 1
		Map<Integer, FeatureNode> vector = Maps.newTreeMap();
		// Every vector carries the bias node at index 1 with value 1.
		vector.put(BIAS_INDEX, new FeatureNode(BIAS_INDEX, 1D));
		// The bias key is the value 1 itself, not a name hash, and it counts toward
		// mapping.size(), so the first real feature gets index 2.
		mapping.put(BIAS_INDEX, BIAS_INDEX);

		for (com.dorsadex.vds.sdk.api.nlp.fe.Feature feature : extracted) {
			String featureName = feature.getName();
			double value = feature.getValue();
			long hash = FeatureExtractorHashUtils.generateHash(featureName);
			boolean skip = skip(hash, value);

			int index = mapping.get(hash);

			if (!mapping.containsKey(hash) && !skip) {
				// unknown feature

				// do not add new features after finalizeFeatureSet invocation
				if (isFinalized) continue;

				// Next free index: with the bias and two features mapped, size is 3, so the new
				// feature gets 4.
				index = mapping.size() + 1;
				mapping.put(hash, index);
			}

			if (!skip) {
				// The TreeMap keeps nodes in ascending index order, as liblinear expects. A
				// repeated feature overwrites the earlier value.
				vector.put(index, new FeatureNode(index, normalizeValue(hash, value)));
			}
		}

		return vector.values().toArray(new FeatureNode[0]);
	}

	@Override
	public String encodeFeatureName(String featureName) {
		return featureName;
	}

	@Override
	public List<UnifiedEncodedFeature> encodeUnifiedAll(Iterable<Feature> features) {
		return Arrays.stream(encodeAll(features))
				.map(node -> new UnifiedEncodedFeature(String.valueOf(node.index), node.value))
				.collect(Collectors.toList());
	}

	@Override
	public Long2IntOpenHashMap getMapping() {
		return mapping;
	}

	public void finalizeFeatureSet(File modelImage) {
		isFinalized = true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(isFinalized, mapping);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final InMemoryFeatureEncoder other = (InMemoryFeatureEncoder) obj;
		return Objects.equals(this.isFinalized, other.isFinalized) && Objects.equals(this.mapping, other.mapping);
	}

	/**
	 * This method performs a check before adding a feature to the vector.
	 *
	 * @param index hash of the feature name
	 * @param featureValue value of the feature
	 *
	 * @return true if feature should be skipped
	 */
	protected boolean skip(long index, double featureValue) {
		// NaN values are dropped and never claim a new index.
		return Double.isNaN(featureValue);
	}

	/**
	 * This method normalizes feature value before adding it to the vector
	 * @param index hash of the feature name
	 * @param featureValue value of the feature
	 * @return normalized feature value
	 */
	protected double normalizeValue(long index, double featureValue) {
		return featureValue;
	}
}
