/*
 * Recognizes price mentions such as "$1,234.56" or "1.234,56 EUR" and tags them with mention type
 * "price" as EntityBoundaryAnnotation, using one regular expression assembled from string pieces.
 * Each piece puts a currency token before or after an amount. Amounts use either US grouping
 * (comma thousands, dot decimals) or EU grouping (dot thousands, comma decimals), and every
 * variant is wrapped in left and right context guards. The assembled REGEXP is compiled by
 * Re2jBasedNerAnnotator.initialize.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class PriceNerAnnotator extends Re2jBasedNerAnnotator {
	private static final String CURRENCY = "(?:USD|EURO?|GBP|€|£|₤|\\$)";
	private static final String SIGN = "(?:-\\s*)?";

	private static final String LEFT_CONTEXT_US = "(?:^|\\s|[(\"'\\[{:])";
	private static final String LEFT_CONTEXT_EU = "(?:^|\\s|[(\"'\\[{:])"; //  '(', '"', '\'','[', '{', ':'
	/**
	 * Accepts end of text, whitespace, a comma or period followed by whitespace, a period that
	 * ends the text, or a closing bracket or quote, so "$5." at the end of a sentence still
	 * matches.
	 */
	private static final String RIGHT_CONTEXT_US = "(?:$|\\s|[,.]\\s|[.]$|[)\"'\\]}])";
	private static final String RIGHT_CONTEXT_EU = "(?:$|\\s|[,.]\\s|[.]$|[)\"'\\]}])";

	/**
	 * Decimals must be exactly two digits: "1,234.56" matches, but in "$1.5" neither form can take
	 * ".5", and the "." is followed by "5" rather than whitespace, so the right context fails.
	 */
	private static final String AMOUNT_US = "(?:-\\s*)?(?:\\d+(?:[,]\\d{3})*(?:[.]\\d{2})?)"; // "(?:-\s*)?(?:\d+(?:,\d{3})*(?:\.\d{2})?)"
	private static final String AMOUNT_EU = "(?:-\\s*)?(?:\\d+(?:[.]\\d{3})*(?:[,]\\d{2})?)"; // "(?:-\s*)?(?:\d+(?:[.]\d{3})*(?:[,]\d{2})?)"

	private static final String CURRENCY_AMOUNT_US =
			"(?:" + CURRENCY + "\\s*" + AMOUNT_US + "|" + AMOUNT_US + "\\s*" + CURRENCY + ")";
	private static final String CURRENCY_AMOUNT_EU =
			"(?:" + CURRENCY + "\\s*" + AMOUNT_EU + "|" + AMOUNT_EU + "\\s*" + CURRENCY + ")";

	private static final String AMOUNT_US_FULL =
			LEFT_CONTEXT_US + "(" + CURRENCY_AMOUNT_US + ")" + RIGHT_CONTEXT_US;
	private static final String AMOUNT_EU_FULL =
			LEFT_CONTEXT_EU + "(" + CURRENCY_AMOUNT_EU + ")" + RIGHT_CONTEXT_EU;
	private static final String AMOUNT_US_ONLY = LEFT_CONTEXT_US + "(" + AMOUNT_US + ")" + RIGHT_CONTEXT_US;
	private static final String AMOUNT_EU_ONLY = LEFT_CONTEXT_EU + "(" + AMOUNT_EU + ")" + RIGHT_CONTEXT_EU;

	public static final String MENTION_TYPE = "price";

	/**
	 * The (?i) flag lets lower-case codes such as "usd" match; the currency-plus-amount span is
	 * capturing group 1 for the US form and group 2 for the EU form.
	 */
	public static final String REGEXP = "(?i)(?:" + AMOUNT_US_FULL + "|" + AMOUNT_EU_FULL + ")";
	public static final String NUMBER_REGEXP = "(?i)(?:" + AMOUNT_US_ONLY + "|" + AMOUNT_EU_ONLY + ")";

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription( PriceNerAnnotator.class, false, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class );
	}

	@SuppressWarnings( "Duplicates" )
	@Override
	public void initialize( UimaContext aContext ) throws ResourceInitializationException {
		super.initialize( aContext );
		this.setMandatorySearchAnnotation( true );
	}

}
