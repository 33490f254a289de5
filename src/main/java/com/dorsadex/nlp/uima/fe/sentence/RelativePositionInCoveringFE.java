/*
 * Returns a search-type annotation's position relative to a container as one decimal string,
 * rounded half up to maxFractionDigits places (7 by default). With no focusClass the container is
 * the document text and the position is the begin offset over the text length; otherwise it is the
 * one-based index among searchClass annotations inside the focusClass container, over their count.
 * Containers come from the document annotation or the first covering focusClass annotation, found
 * through a shared cache.
 */
package com.dorsadex.nlp.uima.fe.sentence;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Sentence;
import org.cleartk.token.type.Token;

public class RelativePositionInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends
		BaseFeatureExtractor<SEARCH_T> {

	private static final String FEATURE_NAME = "relPosIn";

	private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	private final Class<FOCUS_T> focusClass;
	private final Class<SEARCH_T> searchClass;

	private final int maxFractionDigits;

	/**
	 * A null focusClass selects character-offset positions and makes the feature name end in
	 * "document".
	 */
	public RelativePositionInCoveringFE(Class<SEARCH_T> searchClass, int maxFractionDigits) {
		this(null, searchClass, maxFractionDigits);
	}

	public RelativePositionInCoveringFE(Class<SEARCH_T> searchClass) {
		this(null, searchClass, 7);
	}

	public RelativePositionInCoveringFE(Class<FOCUS_T> focusClass, Class<SEARCH_T> searchClass) {
		this(focusClass, searchClass, 7);
	}

	public RelativePositionInCoveringFE(Class<FOCUS_T> focusClass, Class<SEARCH_T> searchClass, int maxFractionDigits) {
		super(Feature.createName(searchClass.getSimpleName(), FEATURE_NAME,
			focusClass == null ? "document" : focusClass.getSimpleName()));
		this.focusClass = focusClass;
		this.searchClass = searchClass;

		this.maxFractionDigits = maxFractionDigits;
	}

	/**
	 * Position of a token among the tokens of its first covering sentence.
	 */
	public static RelativePositionInCoveringFE<Sentence, Token> getTokenInSentenceInstance () {
		return new RelativePositionInCoveringFE<Sentence, Token>(Sentence.class, Token.class);
	}

	@Override
	public Collection<Feature> extract(Document document, SEARCH_T searchAnnotation) throws FeatureExtractorException {
		Annotation focusAnnotation;
		int position;
		int numSeg;

		if (focusClass == null) {
			// without a focus class the position is the character offset within the whole document text
			numSeg = searchAnnotation.getView().getDocumentText().length();
			// Offsets run from 0, so the first character gives 0, and begin 50 in 200 characters
			// gives 0.25.
			position = searchAnnotation.getBegin();
		} else {
			List<SEARCH_T> covered;

			if (focusClass.isAssignableFrom(DocumentAnnotation.class)) {
				focusAnnotation = document.getDocumentAnnotaion();
				covered = JCasUtil.selectCovered(searchClass, (DocumentAnnotation) focusAnnotation);
			} else {
				// Any other focusClass uses the first covering annotation; if none covers the
				// annotation being positioned, no feature is produced.
				Collection<FOCUS_T> focusCovering = cache.getCoveringAnnotations(document, focusClass, searchAnnotation);
				focusAnnotation = Iterables.getFirst(focusCovering, null);
				if (focusAnnotation == null) {
					return Collections.emptyList();
				}
				covered = JCasUtil.selectCovered(searchClass, focusAnnotation);
			}

			// The +1 makes positions one-based, e.g. the third of four tokens gives 3 / 4 =
			// 0.7500000; an annotation missing from the list gives 0.
			position = covered.indexOf(searchAnnotation) + 1;
			numSeg = covered.size();
		}

		// Guards the division below, which would throw on zero for empty document text or an empty
		// container.
		if (numSeg == 0) {
			return Collections.emptyList();
		}

		return getRelativeTokenPosition(position, numSeg);
	}

	public List<Feature> getRelativeTokenPosition(int part, int numseg) {
		// Scale is fixed at maxFractionDigits, so trailing zeros are kept in the string, e.g. 1 /
		// 3 gives 0.3333333.
		BigDecimal relative = BigDecimal.valueOf(part).divide(BigDecimal.valueOf(numseg), maxFractionDigits, BigDecimal.ROUND_HALF_UP);
		return Collections.singletonList(new Feature(getName(), relative.toString()));
	}
}
