/*
 * Counts how often the focus annotation's lowercased, trimmed text occurs in the text of the page
 * that holds it, and emits that count under a name carrying the text itself. onStart builds the
 * focus-to-page index and a lowercased text for each page. Extract takes the first page for the
 * focus and memoizes each count by text and page in annotationsMatchesMap, and onComplete clears
 * the text and count caches. The count includes the focus's own occurrence, so a value seen once
 * on its page yields 1.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Number of repeats of the annotation value inside the page where the annotation appears
 */
public class AnnotationValueRepeatedInPageFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String FEATURE_NAME = "CAARIPG";

	private Map<PageAnnotation, String> pageAnnotationTextMap = new HashMap<>();
	private Map<FOCUS_T, Collection<PageAnnotation>> pagesForAnnotationMap = new HashMap<>();
	/**
	 * Keyed by text and page, so equal values on the same page are counted only once per document.
	 */
	private Map<Pair<String, PageAnnotation>, Integer> annotationsMatchesMap = new HashMap<>();

	public AnnotationValueRepeatedInPageFE() {
		super(FEATURE_NAME);
	}

	@Override
	public void onStart(Document document, Class<FOCUS_T> annotationClass) {
		super.onStart(document, annotationClass);
		final Collection<PageAnnotation> pageAnnotations = document.select(PageAnnotation.class);
		// When the focus type is a page type, each page is mapped to a one-element list holding
		// itself. The raw cast lets that page-keyed map stand in for the FOCUS_T-keyed field.
		if (PageAnnotation.class.isAssignableFrom(annotationClass)) {
			pagesForAnnotationMap = (Map) document.select(PageAnnotation.class).stream()
					.collect(Collectors.toMap(Function.identity(), Collections::singletonList));

		} else {
			pagesForAnnotationMap = document.indexCovering(annotationClass, PageAnnotation.class);
		}

		pageAnnotations.forEach(pa -> pageAnnotationTextMap.put(pa, pa.getCoveredText().trim().toLowerCase()));
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation)
			throws FeatureExtractorException {
		List<Feature> features = new ArrayList<>();

		final Collection<PageAnnotation> pages = pagesForAnnotationMap.get(focusAnnotation);
		final PageAnnotation pageAnnotation = Iterables.getFirst(pages, null);

		// Lowercasing both sides makes the count case-insensitive, and an empty text gets 0 from
		// countMatches.
		String annotationText = focusAnnotation.getCoveredText().trim().toLowerCase();

		if (pageAnnotation == null) {
			return Collections.emptyList();
		}

		String pageText = pageAnnotationTextMap.get(pageAnnotation);
		final Integer matches = annotationsMatchesMap.computeIfAbsent(Pair.of(annotationText, pageAnnotation),
				(key) -> StringUtils.countMatches(pageText, annotationText));
		// Each distinct text yields its own feature, for example CAARIPG_total with value 3.
		features.add(new Feature(this.getName() + "_" + annotationText, matches));
		return features;
	}

	@Override
	public void onComplete() {
		annotationsMatchesMap.clear();
		pageAnnotationTextMap.clear();
		super.onComplete();
	}

	private int countMatchesInPage(PageAnnotation page, String text) {
		String pageText = pageAnnotationTextMap.get(page);
		return annotationsMatchesMap.computeIfAbsent(Pair.of(text, page),
				(key) -> StringUtils.countMatches(pageText, text));
	}
}
