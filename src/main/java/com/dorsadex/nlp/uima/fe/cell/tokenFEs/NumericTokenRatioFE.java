/*
 * Computes the share of tokens inside the focus whose trimmed text is exactly one digit, and emits
 * it as a single real-valued feature. One extract reads UIMA Token annotations through JCasUtil;
 * the other reads SDK tokens from the SDK document, after onInit has registered the token cache
 * for the focus class. Both return an empty list when the focus holds no tokens, so the division
 * never runs with a zero count.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class NumericTokenRatioFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

	public final static String FEATURE_NAME = "NumericTokenRatio";

	public NumericTokenRatioFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
		List<Feature> featureList = new ArrayList<>();
		// Tokens are found by offsets: only those lying fully inside the focus span are counted.
		List<Token> tokens = JCasUtil.selectCovered(Token.class, focus);
		if (tokens == null || tokens.isEmpty()) {
			return Collections.emptyList();
		}
		// A double counter makes the final division a floating-point one rather than integer
		// division.
		double numericTokenCounter = 0; 
		
		int tokenTotalCount = tokens.size();

		if (tokenTotalCount <= 0) {
			return Collections.emptyList();
		}

		for (Token token : tokens) {
			String tokenText = token.getCoveredText().trim();
			// The whole trimmed text must be one digit: "5" counts, while "42" and "5kg" do not.
			if (tokenText.matches("\\d")) { 
				numericTokenCounter++;
			}
		}
		
		// For tokens "Qty", "5" and "kg" the value is 1 / 3, about 0.333.
		featureList.add(new Feature(getName(), numericTokenCounter / tokenTotalCount));

		return featureList;
	}

	@OnInit
	public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
		// Registers the focus class and the SDK Token class with the cache builder, so the
		// findCovered lookup below can be served.
		cache.covering(focusClass, com.dorsadex.vds.sdk.api.nlp.model.Token.class);
	}

	@Override
	public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element focus) {
		List<com.dorsadex.vds.sdk.api.nlp.model.Token> tokens = document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, focus);
		if (tokens.isEmpty()) {
			return Collections.emptyList();
		}
		// count() returns a long, and assigning it to a double keeps the next division fractional.
		double numericTokenCounter = tokens.stream().filter(token -> token.getText().trim().matches("\\d")).count();
		return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName(), numericTokenCounter / tokens.size()));
	}
}
