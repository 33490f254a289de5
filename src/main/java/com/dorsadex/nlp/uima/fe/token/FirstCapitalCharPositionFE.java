/*
 * Reports the zero-based index of the first character that Utilities.getCharType classes as 'X'
 * within the trimmed annotation text, or no feature if there is none. The UIMA and SDK forms
 * compute the same value.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This feature extractor returns the position of first capital character in a string
 *
 *
 * @param <FOCUS_T>
 *            - Type of annotations this extractor should be applied to.
 *            Typically {@code Token} or {@code Annotation}
 */
@FeatureName(FirstCapitalCharPositionFE.FEATURE_NAME)
public class FirstCapitalCharPositionFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

	public static final String FEATURE_NAME = "FstCapCharPos";

	public FirstCapitalCharPositionFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection<Feature> extract(final Document dataPoint, final FOCUS_T focusAnnotation)
			throws FeatureExtractorException {

		// The index is counted in the trimmed text: "  aB" trims to "aB", so the feature is 1, not
		// 3.
		String token = focusAnnotation.getCoveredText().trim();

		int firstCapCharIndex = -1;
		
		for (int i = 0; i < token.length(); i++) {
			Character character = token.charAt(i);

			char charType = Utilities.getCharType(character);
			
			if (charType == 'X') {
			  // Stops at the first match, so later 'X' characters do not matter.
			  firstCapCharIndex = i;
			  break;
			} 
		}

		// The value stays -1 only when nothing matched, including empty or all-whitespace text.
		if (firstCapCharIndex >= 0) {
			return Collections.singletonList(new Feature(FEATURE_NAME, firstCapCharIndex));
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
		String token = element.getText().trim();
		for (int i = 0; i < token.length(); i++) {
			if (Utilities.getCharType(token.charAt(i)) == 'X') {
				// Returns at the first match, giving the same index as the UIMA form.
				return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME, i));
			}
		}
		return Collections.emptyList();
	}
}
