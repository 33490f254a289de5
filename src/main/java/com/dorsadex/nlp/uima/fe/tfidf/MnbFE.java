/*
 * Turns each word reported by the first wrapped extractor's sub-extractor into per-category
 * features. Their values are the smoothed conditional probabilities held by the shared
 * MnbSingleton model. Lifecycle calls go to every wrapped extractor, but only the first one
 * supplies words.
 */
package com.dorsadex.nlp.uima.fe.tfidf;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.nlp.fe.context.NestedCountFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class MnbFE<OUTCOME_T, FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String NAME = "Mnb";

	private final List<TfidfExtractor<OUTCOME_T, FOCUS_T>> extractors;

	public MnbFE(List<TfidfExtractor<OUTCOME_T, FOCUS_T>> extractors) throws Exception {
		super(NAME);
		this.extractors = extractors;
	}

	@Override
	public void init(Map<String, String> params) throws FeatureExtractorInitializationException {
		for (TfidfExtractor<OUTCOME_T, FOCUS_T> extractor : extractors) {
			extractor.init(params);
		}
	}

	@Override
	public void onStart(Document document, Class<FOCUS_T> focusClass) {
		extractors.forEach(extractor -> extractor.onStart(document, focusClass));
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
		final List<Feature> features = new ArrayList<>();
		final MnbSingleton mnb = MnbSingleton.getInstance();

		TfidfExtractor extractor;
		// No wrapped extractors means no words, so an empty list is returned.
		if ((extractor = Iterables.getFirst(extractors, null)) == null) {
			return Collections.emptyList();
		}
		FeatureExtractor featureExtractor = (FeatureExtractor) extractor.getSubExtractor();
		// Each feature must be a NestedCountFeature: its counted value is the model lookup key,
		// while its name goes into the output feature name.
		for (Feature feature : (Collection<Feature>) featureExtractor.extract(document, focus)) {
			String word = ((NestedCountFeature) (Object) feature).countedValue;
			Map<Integer, Double> wRes; //Integer = category, Double=prob
			// Words missing from the vocabulary add nothing. A known word has a probability for
			// every category, so with three categories it yields three features named Mnb_<feature
			// name>_<category name>.
			if ((wRes = mnb.getCondProd().get(word)) != null) {
				for (int c = 0; c < mnb.getCategoryNames().length; c++) {
					if (wRes.containsKey(c)) {
						features.add(new Feature(NAME + "_" + feature.getName() + "_" + mnb.getCategoryNames()[c], wRes.get(c)));
					}
				}
			}
		}
		return features;
	}

	@Override
	public void onComplete() {
		extractors.forEach(TfidfExtractor::onComplete);
	}

	@Override
	public void destroy() {
		extractors.forEach(TfidfExtractor::destroy);
	}
}
