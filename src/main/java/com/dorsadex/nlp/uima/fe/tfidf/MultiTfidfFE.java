/*
 * Computes delta-IDF features that compare how common each word is across the document collections
 * behind the wrapped extractors. Words come from the first extractor's sub-extractor. For every
 * ordered pair of distinct extractors, each word yields the log ratio of its two document
 * frequencies, each normalized by that extractor's total document count. Lifecycle calls go to all
 * extractors.
 */
package com.dorsadex.nlp.uima.fe.tfidf;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class MultiTfidfFE<OUTCOME_T, FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String NAME = "delta_idf";

	private final List<TfidfExtractor<OUTCOME_T, FOCUS_T>> extractors;

	public MultiTfidfFE(List<TfidfExtractor<OUTCOME_T, FOCUS_T>> extractors) {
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
		super.onStart(document, focusClass);
		extractors.forEach(extractor -> extractor.onStart(document, focusClass));
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
		final List<Feature> features = new ArrayList<>();

		TfidfExtractor extractor;
		if ((extractor = Iterables.getFirst(extractors, null)) == null) {
			// No extractors means no words, so the still-empty list is returned.
			return features; // return empty list
		}
		final FeatureExtractor featureExtractor = (FeatureExtractor) extractor.getSubExtractor();
		for (Feature feature : (Collection<Feature>) featureExtractor.extract(document, focus)) {
			// With k extractors each word yields k*(k-1) features, since both (i, j) and (j, i)
			// are emitted; a single extractor yields none.
			for (int i = 0; i < extractors.size(); i++) {
				double N1 = extractors.get(i).getTotalDocumentCount();
				// Document frequencies are looked up by the feature's name rather than by a
				// counted value.
				double n1 = extractors.get(i).getDF(feature.getName());
				for (int j = 0; j < extractors.size(); j++) {
					if (i == j) {
						continue;
					}
					double N2 = extractors.get(j).getTotalDocumentCount();
					double n2 = extractors.get(j).getDF(feature.getName());
					double score = 0;
					// A zero document count or frequency on either side would divide by zero or
					// take the log of zero, so such pairs score 0. Example: N1 = 100, n1 = 10, N2
					// = 50, n2 = 20 gives ln(2000 / 500) = ln 4 ≈ 1.39, and a positive score means
					// the word is relatively more frequent in j's collection.
					if (N1 * n2 != 0 && N2 * n1 != 0) {
						score = Math.log((N1 * n2) / (N2 * n1));
					}
					// The name carries the pair indices and the word, so each word has its own
					// names.
					features.add(new Feature("delta_idf_c" + i + "_c" + j + "_" + feature.getName(), score));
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
