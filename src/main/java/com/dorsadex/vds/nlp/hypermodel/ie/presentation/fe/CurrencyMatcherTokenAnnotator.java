/*
 * Splits one leading currency character off a longer token by adding a one-character token at its
 * start.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.MatcherTokenAnnotator;

public class CurrencyMatcherTokenAnnotator extends MatcherTokenAnnotator {

	/**
	 * Includes three-letter codes, but buildTokens tests only the first character, so only 円, ƒ or
	 * a Unicode currency symbol can trigger a split there.
	 */
	private static final String CURRENCIES = "(USD|EUR|GBP|JPY|円|ƒ|\\p{Sc})";

	public CurrencyMatcherTokenAnnotator() {
		super(Token.class, Token.class, CURRENCIES);
	}

	@Override
	protected void buildTokens(Document document, String tokenText, int begin) {
		// A one-character token such as "$" alone is left as it is.
		if (tokenText.length() > 1 && tokenText.substring(0, 1).matches(CURRENCIES)) {
			addToken(document, begin, begin + 1);
		}
	}
}
