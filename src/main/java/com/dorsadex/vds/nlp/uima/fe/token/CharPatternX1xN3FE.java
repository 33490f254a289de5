/*
 * Emits one feature per element, "X1xN3=" joined with the result of PatternsUtils.getX1xN3Pattern
 * on the element's trimmed text, weighted 1.0; the document argument is not read, so the result
 * depends only on the element.
 */
package com.dorsadex.vds.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.uima.util.PatternsUtils;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * The annotation value and FEATURE_NAME hold the same string, and only the constant prefixes the
 * emitted feature.
 */
@FeatureName("X1xN3")
public class CharPatternX1xN3FE<FOCUS_T extends Element> implements FeatureExtractor<FOCUS_T> {

	public static final String FEATURE_NAME = "X1xN3";

	@Override
	public Collection<Feature> extract(Document doc, FOCUS_T c) {
		String token = c.getText().trim();
		String pattern = PatternsUtils.getX1xN3Pattern(token);
		String featureString = StringUtils.join(FEATURE_NAME, "=", pattern);

		return Collections.singletonList(new Feature(featureString, 1.0));
	}

}
