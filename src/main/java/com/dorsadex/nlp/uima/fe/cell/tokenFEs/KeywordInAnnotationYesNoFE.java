package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This feature extractor looks for the given keyword inside covered text of a given annotation.
 * If keyword is found, the feature name contains keyword and search class and the feature value
 * is "1"
 *
 * @param <FOCUS_T> annotation class, which covered text is searched for keyword
 * @param <SEARCH_T> annotation class whose simple name is added to the feature name
 */
@Deprecated
public class KeywordInAnnotationYesNoFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String FEATURE_NAME = "KwrdInAnn";

	private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	/**
	 * Holds the SEARCH_T class despite its name. It is used only to build the feature name.
	 */
	private Class<SEARCH_T> focusClass;
	private String keyword;

	private boolean isCaseSensitive;

	public KeywordInAnnotationYesNoFE(Class<SEARCH_T> focusClass, String keyword, boolean isCaseSensitive) {
		// The whole feature name is fixed here from the keyword and the simple class name. Every
		// feature this instance emits carries that same name.
		super(Feature.createName(FEATURE_NAME, keyword, focusClass.getSimpleName()));
		this.focusClass = focusClass;
		this.keyword = keyword;
		this.isCaseSensitive = isCaseSensitive;
	}

	/**
	 * This method works only with a simple keyword. And no regex is supported.
	 *
	 * @param document document that is being processed
	 * @param focus                    annotation, the covered text of which is searched for the keyword
	 * @return list with the keyword feature, or an empty list if the keyword is not found
	 * @throws FeatureExtractorException
	 */
	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
		List<Feature> featureCollection = new ArrayList<>();
		Annotation myAnnotation = focus;
		if (myAnnotation == null) {
			return Collections.emptyList();
		}
		// Covered text is trimmed first. An empty keyword counts as no match.
		final String annotationText = myAnnotation.getCoveredText().trim();
		int numOfMatches;
		if (isCaseSensitive) {
			numOfMatches = StringUtils.countMatches(annotationText, keyword);
		} else {
			numOfMatches = StringUtils.countMatches(annotationText.toLowerCase(), keyword.toLowerCase());
		}
		// Only presence matters: any count above zero is reduced to the value "1".
		if (numOfMatches > 0) {
			// getName() contains information about the search class and the keyword
			featureCollection.add(new Feature(getName(), "1"));
		}
		return featureCollection;
	}
}
