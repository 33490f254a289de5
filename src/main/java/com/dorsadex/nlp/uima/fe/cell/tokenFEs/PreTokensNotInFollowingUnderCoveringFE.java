/*
 * For an annotation inside a covering annotation of focusClass, emits one feature for each
 * distinct token text that appears before the annotation there but never after it. The covering
 * annotation comes from the shared cache or, failing that, from annotations of focusClass inside
 * the given one; only the first found is used. Sibling annotations of the same runtime class as
 * the given one are split into before and after sets according to the order selectCovered returns,
 * and only texts in the before set alone become features.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Creates features named PTNotInF_TOKEN with value 1 for every token that precedes the given annotation inside its
 * covering focus annotation and does not appear again after the given annotation inside the same focus annotation.
 * Token texts are trimmed and lowercased before comparison.
 */
public class PreTokensNotInFollowingUnderCoveringFE<FOCUS_T extends Annotation,SEARCH_T extends Annotation> extends BaseFeatureExtractor<SEARCH_T> {

	/* If search annotation is from this class, it will be skipped */
	private Class<FOCUS_T> focusClass;

	public PreTokensNotInFollowingUnderCoveringFE(Class<FOCUS_T> focusClass) {
		super("PTNotInF_");
		this.focusClass = focusClass;
	}

	@Override
	public Collection<Feature> extract(Document document, SEARCH_T focusAnnotation) throws FeatureExtractorException {
		// Annotations that are themselves of focusClass or a subclass yield nothing.
		if(focusClass.isAssignableFrom(focusAnnotation.getClass())){
			return Collections.emptyList();
		}

		List<Feature> featureCollection = new ArrayList<Feature>();

		Collection<FOCUS_T> SINGLE_CELL_NAME = SingleCoveringAnnotationCache.CACHE.getCoveringAnnotations(document, focusClass, focusAnnotation);
		if(SINGLE_CELL_NAME == null || SINGLE_CELL_NAME.isEmpty()) {
			// Falls back to focus-class annotations lying inside the given annotation when none
			// covers it.
			SINGLE_CELL_NAME = JCasUtil.selectCovered(focusClass, focusAnnotation);
			if (SINGLE_CELL_NAME == null || SINGLE_CELL_NAME.isEmpty()) {
				return Collections.emptyList();
			}
		}

		Annotation cell = Iterables.getFirst(SINGLE_CELL_NAME, null);
		if(cell == null){
			return Collections.emptyList();
		}
		
		HashSet<String> focusPreTokens = new HashSet<String>();
		HashSet<String> followinPreTokens = new HashSet<String>();
		
		boolean foundFocusAnn = false;
		
		// Siblings are taken by the given annotation's runtime class, so a token is compared only
		// with other tokens of exactly that class.
		for(Annotation token : document.selectCovered(focusAnnotation.getClass(),cell)){
			// Everything seen before this match goes to the preceding set, and everything after to
			// the following set.
			if(token.equals(focusAnnotation)){
				foundFocusAnn = true;
			} else {
				// Texts are trimmed and lowercased, so "Net " and "net" count as the same token.
				String tokenText = token.getCoveredText().trim().toLowerCase();
				if(foundFocusAnn == false){
					if(!focusPreTokens.contains(tokenText)) {
						focusPreTokens.add(tokenText);
					}
				} else {
					if(!followinPreTokens.contains(tokenText)) {
						followinPreTokens.add(tokenText);
					}
				}
			}
		}
		
		// With cell tokens "Net Sales Total Net" and focus "Total", preceding is {net, sales} and
		// following is {net}, so only PTNotInF_sales is emitted.
		for(String preToken : focusPreTokens){
			if(!followinPreTokens.contains(preToken)){
				featureCollection.add(new Feature(getName() + preToken, "1"));
			}
		}

		return featureCollection;
	}
}
