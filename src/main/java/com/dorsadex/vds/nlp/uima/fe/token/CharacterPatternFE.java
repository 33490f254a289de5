/*
 * Emits one feature per element, "ChP=" followed by a shape of the trimmed text in which runs of
 * uppercase, lowercase, digits and punctuation are each collapsed into a fixed marker, weighted
 * 1.0.
 */
package com.dorsadex.vds.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

@FeatureName("ChP")
public class CharacterPatternFE<FOCUS_T extends Element> implements FeatureExtractor<FOCUS_T>{
	
	public static final String FEATURE_NAME = "ChP";

	@Override
	public Collection<Feature> extract(Document doc, FOCUS_T c) {
		String token = c.getText().trim();
		String pattern = getPattern(token);
		String featureString = StringUtils.join(FEATURE_NAME, "=", pattern);
		
		return Collections.singletonList(new Feature(featureString, 1.0));
	}
	
	/**
	 * The steps depend on their order: letter runs collapse first, digit runs next, then "9+.9+"
	 * (a literal dot, since String.replace is not regex) becomes "0+", so "3.14" ends as "0+"; the
	 * punctuation step runs last and excludes "+" and "$", which keeps the markers intact.
	 * Example: "Ab-12" goes to "X+b-12", "X+x+-12", "X+x+-9+", then "X+x+punct9+".
	 */
	private static String getPattern(final String str) {
		String pattern = str.trim();
		pattern = RegexpUtils.replaceAll(pattern, "[A-Z]+", "X+");
		pattern = RegexpUtils.replaceAll(pattern, "[a-z]+", "x+");
		pattern = RegexpUtils.replaceAll(pattern, "[0-9]+", "9+");
		pattern = pattern.replace("9+.9+", "0+");
		pattern = RegexpUtils.replaceAll(pattern, "[\\p{Punct}“”–…»«‘—’·&&[^\\$\\+]]+", "punct");
		pattern = pattern.trim();
		return pattern;
	}

}
