/*
 * Emits one feature for an element, "AlpLC=" followed by the element's text reduced to its ASCII
 * letters in lowercase, weighted 1.0, so tokens that differ only in case, digits or punctuation
 * get the same feature.
 */
package com.dorsadex.vds.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

@FeatureName("AlpLC")
public class AlphaLowerCaseFE<FOCUS_T extends Element> implements FeatureExtractor<FOCUS_T>{
	
	public static final String FEATURE_NAME = "AlpLC";

	@Override
	public Collection<Feature> extract(Document doc, FOCUS_T c) {
		// Lowercasing runs before the [^a-z] filter so uppercase letters are kept, e.g.
		// "Hello-42!" becomes "hello"; text with no ASCII letters yields "AlpLC=" with an empty
		// value.
		String token = c.getText().toLowerCase().replaceAll( "[^a-z]", "").trim();
		String featureString = StringUtils.join(FEATURE_NAME, "=", token);
		
		return Collections.singletonList(new Feature(featureString, 1.0));
	}

}
