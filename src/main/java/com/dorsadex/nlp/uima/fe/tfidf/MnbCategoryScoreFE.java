/*
 * Scores the focus annotation against each category of the shared MnbSingleton model as a
 * multinomial naive Bayes log score. Each score is the log prior plus the log conditional
 * probability of every word that the first wrapped extractor's sub-extractor reports. Lifecycle
 * calls (init, onStart, onComplete, destroy) go to every wrapped extractor, but only the first
 * one's sub-extractor feeds the scores.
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

public class MnbCategoryScoreFE<OUTCOME_T, FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String NAME = "MnbCategoryScoreFE";

	private final List<TfidfExtractor<OUTCOME_T, FOCUS_T>> extractors;

	public MnbCategoryScoreFE(List<TfidfExtractor<OUTCOME_T, FOCUS_T>> extractors) throws Exception {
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

		TfidfExtractor extractor;
		// With no wrapped extractors there are no words to count, so no category features are
		// emitted at all.
		if ((extractor = Iterables.getFirst(extractors, null)) == null) {
			return Collections.emptyList();
		}
		MnbSingleton mnb = MnbSingleton.getInstance();
		double[] catScore = new double[mnb.getCategoryNames().length];
		for (int c = 0; c < mnb.getCategoryNames().length; ++c) {
			// add prior to category score
			catScore[c] = Math.log(mnb.getPrior()[c]);
			// The sub-extractor is run again for each category, and each of its features must be a
			// NestedCountFeature, whose counted value is the word looked up in the model.
			final FeatureExtractor featureExtractor = (FeatureExtractor) extractor.getSubExtractor();
			boolean wordExists;
			for (Feature feature : (Collection<Feature>) featureExtractor.extract(document, focus)) {
				wordExists = false;
				String word = ((NestedCountFeature) (Object) feature).countedValue;
				Map<Integer, Double> wRes; //Integer = category, Double=prob
				// Words outside the model vocabulary are skipped; a vocabulary word has a
				// probability for every category, so the containsKey test only guards the lookup.
				// A word reported twice adds its log probability twice. Example: prior 0.75 and
				// words at 0.5 and 0.1 give ln 0.75 + ln 0.5 + ln 0.1 ≈ -3.28.
				if ((wRes = mnb.getCondProd().get(word)) != null) {
					if (wRes.containsKey(c)) {
						wordExists = true;
					}
				}
				if (wordExists) {
					catScore[c] += Math.log(wRes.get(c));
				}
			}
		}
		// One feature per category, named MnbCategoryScoreFE_ followed by the category's directory
		// name.
		for (int c = 0; c < catScore.length; c++) {
			features.add(new Feature(NAME + "_" + mnb.getCategoryNames()[c], catScore[c]));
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
