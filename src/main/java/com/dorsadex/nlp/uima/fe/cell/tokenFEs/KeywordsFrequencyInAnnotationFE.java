package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This feature extractor looks for the given keywords inside covered text of a given annotation.
 * If keyword is found, the feature name contains keyword and search class and the feature value
 * is the number of times the keyword appears inside the annotation.
 *
 * @param <FOCUS_T>  class of focus annotation
 * @param <SEARCH_T> class of a search annotation, thats covered text is searched for the keyword
 */
@Deprecated
public class KeywordsFrequencyInAnnotationFE<SEARCH_T extends Annotation, FOCUS_T extends Annotation> extends BaseKeywordsInAnnotationFE<SEARCH_T, FOCUS_T> {

	public static final String FEARTURE_NAME = "KwrdFrInAnn";

	public KeywordsFrequencyInAnnotationFE(Collection<String> keywords, Class<SEARCH_T> searchClass, boolean isCaseSensitive) {
		super(FEARTURE_NAME, keywords, searchClass, isCaseSensitive);
	}

	@Override
	public List<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
		// The search annotation is resolved by the base class from the focus. If none is found, no
		// feature is emitted.
		SEARCH_T searchAnnotation = getSearchAnnotation(document.getJCas(), focusAnnotation);
		if (searchAnnotation == null) return Collections.emptyList();

		List<Feature> featureCollection = new ArrayList<>();
		for (String keyword : getKeywords()) {
			String text = getText(searchAnnotation);
			// Counts non-overlapping occurrences. The case-sensitivity flag goes to the base class
			// and is not consulted in this method.
			int numOfMatches = StringUtils.countMatches(text, keyword);

			if (numOfMatches > 0) {
				// The name joins getName(), the keyword and the simple search class name with
				// underscores. Each matched keyword yields its own feature.
				featureCollection.add(new Feature(getName() + "_" + keyword + "_" + getSearchClass().getSimpleName(), numOfMatches));
			}
		}
		return featureCollection;
	}
}
