/*
 * Emits one feature per focus annotation: the summed, case-sensitive occurrence count of every
 * dictionary word in the annotation's trimmed text, named after the whole dictionary.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Total number of occurrences of the dictionary words in the annotation text
 */
public class TableKeywordCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String FEATURE_NAME = "TableKeywordCount";

	private final List<String> dictionary;

	public TableKeywordCountFE(List<String> dictionary) {
		super(FEATURE_NAME);
		this.dictionary = dictionary;
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T annotation)
			throws FeatureExtractorException {
		List<Feature> resultFeatures = new ArrayList<>();
		String coveredText = annotation.getCoveredText().trim();
		int countOfSubstrings = 0;
		// Counts are summed across words, so overlapping entries count the same text twice: with
		// the words tax and ax, the text tax gives 2. countMatches returns 0 for an empty word.
		for (String word : dictionary) {
			int count = StringUtils.countMatches(coveredText, word);
			if (count > 0) {
				countOfSubstrings += count;
			}
		}

		// The name joins all dictionary words, for example TableKeywordCount_total_tax, and the
		// feature is emitted even when the count is 0.
		resultFeatures.add(new Feature(this.getName() + "_" + StringUtils.join(dictionary, "_"), countOfSubstrings));
		return resultFeatures;
	}
}
