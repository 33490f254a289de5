/*
 * Checks a list of dictionary extractors in order and reports which one matched first. The feature
 * value is that dictionary's feature name, or "0" if none match.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * 
 *
 * @param <FOCUS_T>
 *            - Type of annotations this extractor should be applied to.
 *            Typically {@code Token} or {@code Span}
 */
public class DictionarySelectionFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
	private static final String DEFAULT_FEATURE_NAME = "select";

	/**
	 * Stored as given, without copying; its order sets the match priority.
	 */
	private final List<DictionaryFE<FOCUS_T>> dictionaryFEs;

	public DictionarySelectionFE(List<DictionaryFE<FOCUS_T>> fes) {
		super(DEFAULT_FEATURE_NAME);
		this.dictionaryFEs = fes;
	}

	public DictionarySelectionFE(List<DictionaryFE<FOCUS_T>> fes, String desc) {
		super(desc);
		this.dictionaryFEs = fes;
	}

	@Override
	public Collection<Feature> extract(Document dataPoint, FOCUS_T focusAnnotation) throws FeatureExtractorException {

		for (DictionaryFE<FOCUS_T> fe : this.dictionaryFEs) {
			// Takes only the first feature, relying on DictionaryFE always returning exactly one
			// "1" or "0" feature.
			Feature feat = fe.extract(dataPoint, focusAnnotation).iterator().next();
			if (feat.getValue().equals("1")) {
				// Earlier dictionaries win, so list order decides the result when entries overlap.
				return Collections.singletonList(new Feature(this.getName(), feat.getName()));
			}
		}

		return Collections.singletonList(new Feature(this.getName(), "0"));
	}
}
