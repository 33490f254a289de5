/*
 * Emits a single feature with value "1" when every non-blank token inside the first focusClass
 * annotation covering the given annotation starts with an uppercase character, and nothing
 * otherwise. Covering lookups go through one static cache shared by all instances.
 */
package com.dorsadex.nlp.uima.fe.sentence;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class IsAllTextCapitalizedInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation>
		extends BaseFeatureExtractor<SEARCH_T> {

	private static final CoveringAnnotationCache CACHE = new CoveringAnnotationCache(10000L, 3L);

	private Class<FOCUS_T> focusClass;

	public IsAllTextCapitalizedInCoveringFE(Class<FOCUS_T> focusClass) {
		super(Feature.createName("IsAllTextCapitalizedInCovering", focusClass.getSimpleName()));
		this.focusClass = focusClass;
	}


	@Override
	public Collection<Feature> extract(Document document, SEARCH_T focus) throws FeatureExtractorException {
		Collection<FOCUS_T> covering = CACHE.getCoveringAnnotations(document, focusClass, focus);
		// Only the first covering annotation is examined; with none, the result is empty.
		Annotation coverAnnotation = covering.isEmpty() ? null : covering.iterator().next();

		if (coverAnnotation != null) {
			// Tokens are taken from inside the covering annotation.
			Collection<Token> tokens = JCasUtil.selectCovered(Token.class, coverAnnotation);
			boolean wholeTextCapitalized = true;

			for (Token token : tokens) {
				// Tokens whose trimmed text is empty are skipped rather than counted as lowercase;
				// the first token starting with any non-uppercase character, such as a digit, ends
				// the scan.
				if (!token.getCoveredText().trim().isEmpty() && !Character
						.isUpperCase(token.getCoveredText().trim().charAt(0))) {
					wholeTextCapitalized = false;
					break;
				}
			}
			// The emptiness check is needed because the flag stays true when there are no tokens
			// at all.
			if (wholeTextCapitalized && !tokens.isEmpty()) {
				return Collections.singletonList(new Feature(getName(), "1"));
			}
		}

		return Collections.emptyList();
	}
}
