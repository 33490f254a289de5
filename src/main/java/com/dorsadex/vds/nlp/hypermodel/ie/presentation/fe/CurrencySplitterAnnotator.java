/*
 * UIMA annotator that adds a second, one-character Token over the leading symbol of any longer
 * Token starting with a listed currency symbol. For example, "$20.13" gains a "$" token. The
 * original token stays in the index, so the symbol ends up covered by two tokens.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.token.type.Token;

/**
 * Adds a separate token for a leading currency symbol, e.g. "$" for "$20.13"
 */
@Deprecated
public class CurrencySplitterAnnotator
        extends JCasAnnotator_ImplBase {

	private final String currencies = "[$€£฿¢₡₫ƒ₭₤₦₨₱៛₪৳₸₮₩¥؋₵₲]";

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		// Tokens are copied into a list first, so adding new tokens to the index inside the loop
		// does not disturb the iteration; the loop then walks the copy from the last token to the
		// first.
		List<Token> allTokens = JCasUtil.select(jCas, Token.class).stream().collect(Collectors.toList());
		Collections.reverse(allTokens);
		for (Token token : allTokens) {
			String tokenText = token.getCoveredText();
			// A token of length one, such as a symbol already split off, fails the length test, so
			// a symbol is never split again.
			if (tokenText.length() > 1 && tokenText.substring(0, 1).matches(currencies)) {
				Token newToken = new Token(jCas, token.getBegin(), token.getBegin()+1);
				newToken.addToIndexes();
			}
		}

	}

	/**
	 * Returns a description for adding this annotator to a pipeline; it takes no parameters.
	 */
	public static AnalysisEngineDescription getDescription()
			throws ResourceInitializationException {
		return AnalysisEngineFactory.createEngineDescription(CurrencySplitterAnnotator.class);
	}

}
