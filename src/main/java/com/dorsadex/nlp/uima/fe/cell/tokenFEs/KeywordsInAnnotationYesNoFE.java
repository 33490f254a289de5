package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/*
 * This feature extractor looks for the given keywords inside a given Annotation (search annotation) covered text.
 * For every keyword found, a feature with value "1" is added, named after the keyword and the search class.
 */
@Deprecated
public class KeywordsInAnnotationYesNoFE<SEARCH_T extends Annotation, FOCUS_T extends Annotation> extends BaseKeywordsInAnnotationFE<SEARCH_T, FOCUS_T> {

	private static final String FEATURE_NAME = "KwrdInAnn";

	public KeywordsInAnnotationYesNoFE(Collection<String> keywords, Class<SEARCH_T> searchClass, boolean isCaseSensitive) {
		super(FEATURE_NAME, keywords, searchClass, isCaseSensitive);
	}

	@Override
	public List<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
		SEARCH_T searchAnnotation = getSearchAnnotation(document.getJCas(), focusAnnotation);
		if (searchAnnotation == null) return Collections.emptyList();

		// The text is fetched once and reused for every keyword.
		final String searchText = getText(searchAnnotation);

		List<Feature> featureCollection = new ArrayList<>();
		for (String keyword : getKeywords()) {
			// String.contains is a plain, case-sensitive substring test. An empty keyword always
			// matches.
			if (searchText.contains(keyword)) {
				// Each matching keyword yields one feature, so a keyword listed twice yields two
				// identical features.
				featureCollection.add(new Feature(Feature.createName(getName(), keyword, getSearchClass().getSimpleName()), "1"));
			}
		}
		return featureCollection;
	}
}
