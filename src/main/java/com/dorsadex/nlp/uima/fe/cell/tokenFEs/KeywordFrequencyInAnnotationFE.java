package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This feature extractor looks for the given keyword inside covered text of a given annotation.
 * If keyword is found, the feature name contains keyword and focus class and the feature value
 * is the number of times the keyword appears inside the annotation.
 *
 * @param <FOCUS_T> annotation class whose name is added to the feature name
 * @param <SEARCH_T> annotation class, which covered text is searched for keyword
 */
@Deprecated
public class KeywordFrequencyInAnnotationFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends BaseFeatureExtractor<SEARCH_T> {

	/**
	 * Shares the name "KwrdFrInAnn" with KeywordsFrequencyInAnnotationFE. This class appends the
	 * fully qualified focus class name, while the other uses the simple name.
	 */
	public static final String FEATURE_NAME = "KwrdFrInAnn";

	private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	private Class<FOCUS_T> focusClass;
	private String keyword;

	private boolean isCaseSensitive;

	public KeywordFrequencyInAnnotationFE(String keyword, Class<FOCUS_T> focusClass, boolean isCaseSensitive) {
		super(FEATURE_NAME);
		this.focusClass = focusClass;
		this.keyword = keyword;
		this.isCaseSensitive = isCaseSensitive;
	}

	/**
	 * @param document document that is being processed
	 * @param searchAnnotation                    annotation, the covered text of which is searched for the keyword
	 * @return list with the keyword frequency feature, or an empty list if the keyword is not found
	 * @throws FeatureExtractorException
	 */
	@Override
	public List<Feature> extract(Document document, SEARCH_T searchAnnotation) throws FeatureExtractorException {
		List<Feature> featureCollection = new ArrayList<>();
		Annotation myAnnotation = searchAnnotation;
		if (myAnnotation == null) {
			return Collections.emptyList();
		}
		// Covered text is trimmed before counting. countMatches counts non-overlapping hits, so
		// "aa" in "aaaa" gives 2. An empty keyword gives 0, so it never produces a feature.
		final String annotationText = myAnnotation.getCoveredText().trim();
		int numOfMatches;
		if (isCaseSensitive) {
			numOfMatches = StringUtils.countMatches(annotationText, keyword);
		} else {
			// Lower-casing both sides uses the default locale. A null keyword throws here, but not
			// in the case-sensitive branch.
			numOfMatches = StringUtils.countMatches(annotationText.toLowerCase(), keyword.toLowerCase());
		}
		if (numOfMatches > 0) {
			// For keyword "total" and focus class com.x.Cell, the name is
			// "KwrdFrInAnn_total_com.x.Cell" and the value is the count. The focus class affects
			// only the name.
			featureCollection.add(new Feature(getName() + "_" + keyword + "_" + focusClass.getName(), numOfMatches));
		}
		return featureCollection;
	}
}
