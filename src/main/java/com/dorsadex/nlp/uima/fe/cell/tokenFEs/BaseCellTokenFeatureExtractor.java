/*
 * Maps each focus item inside a table cell to the set of normalized token texts of that cell, and
 * emits one feature per value, named by the extractor name followed by the value. The UIMA path
 * fills featureMap in onStart and clears it in onComplete. The SDK path registers token and cell
 * relations in onInit, fills elementFeatureMap in onDocumentStart and clears it in
 * onDocumentComplete. Both extract methods only look up these maps, so the matching start hook
 * must run first.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Emits one binary feature for each distinct normalized token of the cell that contains the focus
 * annotation. Subclasses define the normalization. It works on UIMA annotations and, as an SDK
 * feature extractor, on the SDK model elements.
 */
abstract class BaseCellTokenFeatureExtractor<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
		implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

	/**
	 * Maps each focus annotation to the normalized token values of its cell; annotations covered
	 * by the same cell share one collection.
	 */
	private Map<Annotation, Collection<String>> featureMap = new HashMap<>();

	private Map<Element, Collection<String>> elementFeatureMap = new HashMap<>();

	BaseCellTokenFeatureExtractor(String name) {
		super(name);
	}

	@Override
	public void onStart(Document document, Class<FOCUS_T> annotationClass) {
		super.onStart(document, annotationClass);

		final Map<CellAnnotation, Collection<Token>> cellTokens = document
				.indexCovered(CellAnnotation.class, Token.class);
		// putIfAbsent keeps the first cell visited for a focus annotation lying in several cells,
		// so later cells never overwrite it.
		cellTokens.forEach((cell, tokens) -> {
			// When the focus type is a cell type, the cell itself is the key. Otherwise every
			// focus annotation covered by the cell gets the cell's values, and cells that cover no
			// focus annotation are skipped.
			if (CellAnnotation.class.isAssignableFrom(annotationClass)) {
				featureMap.putIfAbsent(cell, tokenValues(tokens));
			} else {
				final List<FOCUS_T> coveredList = document.selectCovered(annotationClass, cell);
				if (CollectionUtils.isNotEmpty(coveredList)) {
					final Collection<String> values = tokenValues(tokens);
					coveredList.forEach((covered) -> featureMap.putIfAbsent(covered, values));
				}
			}
		});
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation)
			throws FeatureExtractorException {
		final Collection<String> values = featureMap.get(focusAnnotation);
		if (CollectionUtils.isNotEmpty(values)) {
			// Each value becomes a binary feature with the string value 1: with name P and values
			// a and b, the features are Pa and Pb.
			return values.stream().map(value -> new Feature(getName() + value, "1")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Builds the same cell-to-token mapping into featureMap as onStart does, with the same
	 * first-cell-wins rule.
	 */
	private void indexCellTokens(Document document, Class<FOCUS_T> annotationClass) {
		final Map<CellAnnotation, Collection<Token>> cellTokens = document
				.indexCovered(CellAnnotation.class, Token.class);
		cellTokens.forEach((cell, tokens) -> {
			if (CellAnnotation.class.isAssignableFrom(annotationClass)) {
				featureMap.putIfAbsent(cell, tokenValues(tokens));
			} else {
				final List<FOCUS_T> coveredList = document.selectCovered(annotationClass, cell);
				if (CollectionUtils.isNotEmpty(coveredList)) {
					final Collection<String> values = tokenValues(tokens);
					coveredList.forEach((covered) -> featureMap.putIfAbsent(covered, values));
				}
			}
		});
	}

	@OnInit
	public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
		// Registers the covered relation between SDK tokens and cells, and a two-way relation
		// between the focus class and cells, which are the relations onDocumentStart queries.
		cache.covered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, Cell.class);
		cache.bidirectional(focusClass, Cell.class);
	}

	/**
	 * The SDK counterpart of onStart: each focus element inside a cell gets the cell's values.
	 */
	@OnDocumentStart
	public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document document, Class<? extends Element> focusClass) {
		Map<Cell, Collection<com.dorsadex.vds.sdk.api.nlp.model.Token>> cellTokens =
				document.findAllCovered(Cell.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class);
		cellTokens.forEach((cell, tokens) -> {
			// Token texts come from Element::getText and are normalized by the same normalizeToken
			// as on the UIMA path; all focus elements of one cell share the resulting collection.
			final Collection<String> values = tokenTexts(tokens.stream().map(Element::getText).collect(Collectors.toList()));
			ElementExtractorUtil.findAllFocusElements(document, focusClass, cell)
					.forEach(element -> elementFeatureMap.putIfAbsent(element, values));
		});
	}

	@Override
	public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
		// Elements outside any cell fall back to an empty list and yield no features. The SDK
		// feature value is the number 1.0 rather than a string.
		final Collection<String> values = elementFeatureMap.getOrDefault(element, Collections.emptyList());
		return values.stream()
				.map(value -> new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + value, 1.0))
				.collect(Collectors.toList());
	}

	@OnDocumentComplete
	public void onDocumentComplete() {
		// Only the SDK map is cleared here; featureMap is cleared by onComplete.
		elementFeatureMap.clear();
	}

	private Collection<String> tokenTexts(Collection<String> texts) {
		if (CollectionUtils.isNotEmpty(texts)) {
			// distinct on the raw texts runs before normalizing, and the set then removes values
			// that normalize to the same string: if normalizeToken lowercases, the tokens Total
			// and TOTAL give just total.
			return texts.stream().distinct().map(this::normalizeToken).collect(Collectors.toSet());
		}
		return Collections.emptyList();
	}

	private Collection<String> tokenValues(Collection<Token> token) {
		if (CollectionUtils.isNotEmpty(token)) {
			// Same dedup order as tokenTexts, applied to the covered text of UIMA tokens.
			return token.stream().map(Annotation::getCoveredText).distinct()
					.map(this::normalizeToken)
					.collect(Collectors.toSet());
		}
		// No tokens gives an empty list, which extract treats as no features.
		return Collections.emptyList();
	}

	private Collection<Feature> toFeatures(Collection<String> values) {
		return values.stream().map((value) -> new Feature(getName() + value, "1")).collect(Collectors.toList());
	}

	/**
	 * Subclasses define the normalized form, and its result becomes the suffix of each feature
	 * name.
	 */
	abstract String normalizeToken(String token);

	@Override
	public void onComplete() {
		super.onComplete();
		featureMap.clear();
	}
}
