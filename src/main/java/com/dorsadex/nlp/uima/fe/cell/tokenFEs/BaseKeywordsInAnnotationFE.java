/*
 * Holds a normalized keyword set and, for each focus annotation, locates the annotation of the
 * search type whose text is searched. The same case rule is applied to the keywords and to that
 * text. Keywords are normalized once in the constructor, and getText normalizes the searched text
 * at extraction time, so both sides are compared under one rule.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * @param <SEARCH_T> type of the {@link Annotation} that this Feature Extractor will search in. <br>
 *            Those annotations are only used for locating the span of the text which is searched.
 */
@Deprecated
public abstract class BaseKeywordsInAnnotationFE<SEARCH_T extends Annotation, FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	private final Class<SEARCH_T> searchClass;
	private final Set<String> keywords;
	private final boolean isCaseSensitive;
	/**
	 * Static, so one covering-annotation cache serves every instance.
	 */
	private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	public BaseKeywordsInAnnotationFE(String name, Collection<String> keywords,
			Class<SEARCH_T> searchClass, boolean isCaseSensitive) {
		super(name);
		this.searchClass = searchClass;
		// Must be set before the keywords are mapped below, because normalizeKeyword reads it;
		// otherwise it would still hold its default false, and the keywords would always be
		// lowercased.
		this.isCaseSensitive = isCaseSensitive;
		// Collected into a set, so keywords that are equal after normalization collapse: Tax and
		// tax become one entry when matching is case-insensitive.
		this.keywords = keywords.stream()
				.map(this::normalizeKeyword)
				.collect(Collectors.toSet());
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	public Class<SEARCH_T> getSearchClass() {
		return searchClass;
	}

	protected SEARCH_T getSearchAnnotation(JCas jCas, FOCUS_T annotation) {
		Annotation searchAnnotation;

		// A focus that is already of the search type is searched itself.
		if (searchClass.isAssignableFrom(annotation.getClass())) {
			searchAnnotation = annotation;
		} else {
			// Otherwise the first search annotation covering the focus is preferred. Only when
			// none covers it are the search annotations inside the focus used, and null is
			// returned when neither exists.
			Collection<SEARCH_T> collection = cache.getCoveringAnnotations(jCas, searchClass, annotation);
			if (collection == null || collection.isEmpty()) {
				collection = JCasUtil.selectCovered(jCas, searchClass, annotation);
			}

			searchAnnotation = Iterables.getFirst(collection, null);

		}
		return (SEARCH_T) searchAnnotation;
	}

	protected String getText(SEARCH_T annotation) {
		// Trimmed, and lowercased unless matching is case-sensitive, to match how the keywords
		// were normalized.
		String annotationText = annotation.getCoveredText().trim();
		if (isCaseSensitive) {
			return annotationText;
		} else {
			return annotationText.toLowerCase();
		}
	}

	protected String normalizeKeyword(String keyword) {
		if (isCaseSensitive) {
			return keyword;
		} else {
			return keyword.toLowerCase();
		}
	}

}
