/*
 * Expands the features of a wrapped sub-extractor into per-class Naive Bayes log-ratio features.
 * onInit must run before extract, because it fills ratioPerClassMap from the shared
 * LMRatioPerClassCache. That map is keyed by feature name and then by class name. extract replaces
 * each known sub-feature with one feature per class, and onDestroy empties the loaded map.
 */
package com.dorsadex.nlp.uima.annotator.nb;

import com.dorsadex.vds.nlp.fe.CompositeFeatureExtractor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NbMultiClassFeatureExtractor<T extends Element> implements CompositeFeatureExtractor<T, T> {
	public static final String FEATURE_NAME = "MNB";
	protected FeatureExtractor<T> subExtractor;
	protected String nbRatioFileName;

	private transient Map<String, Map<String, Double>> ratioPerClassMap = new HashMap<>();
	private LMRatioPerClassCache lmRatioPerClassCache = LMRatioPerClassCache.getInstance();

	public NbMultiClassFeatureExtractor() {
	}

	public NbMultiClassFeatureExtractor(String nbRatioFileName, FeatureExtractor<T> subExtractor) {
		this();
		this.nbRatioFileName = nbRatioFileName;
		this.subExtractor = subExtractor;
	}

	@OnInit
	public void onInit(Map<String, String> config) {
		ratioPerClassMap = new HashMap<>();

		// Any load failure, such as an unreadable CSV, is wrapped in SdkException. A missing file
		// yields an empty map, after which extract returns an empty list.
		try {
			ratioPerClassMap = lmRatioPerClassCache.load(nbRatioFileName);
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	@Override
	public List<Feature> extract(Document document, T element) {
		final Collection<Feature> extracted = subExtractor.extract(document, element);

		List<Feature> results = new ArrayList<>();

		// Sub-features whose names have no ratio entry are dropped, not passed through. For
		// example, "good" with ratios {pos: 1.2, neg: -0.4} yields "good__pos" = 1.2 and
		// "good__neg" = -0.4, in the map's iteration order.
		for (Feature feature : extracted) {
			final String featureName = feature.getName();

			if (ratioPerClassMap.containsKey(featureName)) {
				final Map<String, Double> ratioPerClassMapEntry = ratioPerClassMap.get(featureName);

				for (Map.Entry<String, Double> entry : ratioPerClassMapEntry.entrySet()) {
					final Double logRatio = entry.getValue();

					if (logRatio != null) {
						String className = entry.getKey();
						final Feature logRatioFeature = new Feature(feature.getName() + "__" + className, logRatio);
						results.add(logRatioFeature);
					}
				}
			}
		}

		return results;
	}

	@OnDestroy
	public void onDestroy() {
		// This clears only the fresh outer map that load returned, so the shared cache keeps its
		// entries.
		ratioPerClassMap.clear();
	}

	@Override
	public Collection<FeatureExtractor<T>> getChildrenFeatureExtractors() {
		return Collections.singletonList(subExtractor);
	}
}
