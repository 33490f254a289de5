/*
 * Flags, with a value of 1.0, the focus element that comes first among those covered by or
 * covering each search-class element. The search class comes from the constructor and is
 * registered with the cache builder in init, which also creates the result map. onStart computes
 * the flags for the whole document, extract reads them, and onComplete clears them.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marks the first focus element covered by or covering each element of the search class.
 */
@FeatureName("Is1stInFocus")
public class IsFirstElementInFocusFE<F extends Element, S extends Element> implements FeatureExtractor<F> {

	public static final String FEATURE_NAME = "Is1stInFocus";

	private Class<S> searchClass;
	private Map<F, List<Feature>> featuresMap;

	public IsFirstElementInFocusFE(Class<S> searchClass) {
		this.searchClass = searchClass;
	}

	@OnInit
	public void init(CacheBuilder cacheBuilder, Class<F> focusClass) {
		cacheBuilder.covering(focusClass, searchClass);
		featuresMap = new HashMap<>();
	}

	@OnDocumentStart
	public void onStart(Document document, Class<F> focusClass) {
		document.findAll(searchClass).forEach(element -> {
			final List<F> focusElements =
					ElementExtractorUtil.findFocusElementsCoveredOrCoveringByElement(document, focusClass, element);
			// Only the head of the list is flagged; a focus element that is first for several
			// search elements is stored again with the same feature.
			focusElements.stream().limit(1).forEach(focusElement -> {
				featuresMap.put(focusElement,
						Collections.singletonList(new Feature(featureKey(focusElement), 1.0)));
			});
		});
	}

	@Override
	public Collection<Feature> extract(Document document, F element) {
		return this.featuresMap.getOrDefault(element, Collections.emptyList());
	}

	@OnDocumentComplete
	public void onComplete() {
		this.featuresMap.clear();
	}

	/**
	 * Joins four parts with underscores, using the element's runtime class. For a non-array search
	 * class, getName and getTypeName return the same string, so that name appears twice.
	 */
	private String featureKey(F element) {
		return String.join("_",
				FEATURE_NAME,
				element.getClass().getName(),
				searchClass.getName(),
				searchClass.getTypeName());
	}

}
