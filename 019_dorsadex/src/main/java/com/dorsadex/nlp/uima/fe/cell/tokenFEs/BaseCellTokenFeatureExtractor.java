package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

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
 * annotation. Subclasses define the normalization.
 */
abstract class BaseCellTokenFeatureExtractor<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	private Map<Annotation, Collection<String>> featureMap = new HashMap<>();

	BaseCellTokenFeatureExtractor(String name) {
		super(name);
	}

	@Override
	public void onStart(Document document, Class<FOCUS_T> annotationClass) {
		super.onStart(document, annotationClass);

		final Map<CellAnnotation, List<Token>> cellTokens = document
				.indexCovered(CellAnnotation.class, Token.class);
		cellTokens.forEach((cell, tokens) -> {
			// When the focus type is a cell, the entry is keyed by the cell itself. Otherwise
			// every focus annotation inside the cell shares the cell's token set.
			if (CellAnnotation.class.isAssignableFrom(annotationClass)) {
				// putIfAbsent means the first cell processed wins when an annotation falls within
				// more than one cell.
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
			// The value is appended to the name with no separator, and each feature has the
			// constant value "1".
			return values.stream().map(value -> new Feature(getName() + value, "1")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	private void indexCellTokens(Document document, Class<FOCUS_T> annotationClass) {
		final Map<CellAnnotation, List<Token>> cellTokens = document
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

	private Collection<String> tokenValues(Collection<Token> token) {
		if (CollectionUtils.isNotEmpty(token)) {
			// The set is built after normalization, so tokens that normalize to the same string
			// produce only one feature.
			return token.stream().map(Annotation::getCoveredText).distinct()
					.map(this::normalizeToken)
					.collect(Collectors.toSet());
		}
		// A cell without tokens stores an empty list, so extract emits nothing for it.
		return Collections.emptyList();
	}

	private Collection<Feature> toFeatures(Collection<String> values) {
		return values.stream().map((value) -> new Feature(getName() + value, "1")).collect(Collectors.toList());
	}

	abstract String normalizeToken(String token);

	@Override
	public void onComplete() {
		super.onComplete();
		// Cleared so that annotations from this document are not carried into the next one.
		featureMap.clear();
	}
}
