/*
 * Finds currency names, case-insensitive and with an optional plural "s", using a regex built from
 * a fixed word list. The description passes an empty pattern, and initialize replaces it with the
 * built pattern after the inherited setup. It also turns on the mandatory search-annotation
 * setting.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.re2j.Pattern;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;
import com.dorsadex.nlp.uima.util.regex.Re2jPattern;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Annotator for currency names.
 * 
 *
 */
@Deprecated
public class CurrencyNameNerAnnotator extends Re2jBasedNerAnnotator{
	/**
	 * Arrays.asList gives a fixed-size list, so add or remove on it throws.
	 */
	private static List<String> names = Arrays.asList("Euro", "GBP", "afghani", "apsar", "birr", "boliviano", "cedi", "colón", "dalasi", 
			"dinar", "dram", "escudo", "florin", "forint", "franc", "gourde", "guilder", "kip", "koruna", "krone", "króna", "kuna",
			"kwanza", "lari", "lek", "lempira", "lev", "manat", "mark", "nakfa", "ngultrum", "peso", "pound", "pula", "quetzal", "rial", 
			"riel", "ruble", "rupee", "rupiah", "shekel", "shilling", "som", "taka", "tenge", "won", "yuan", "dollar");
	
	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		// This produces (?i)(\b((Euro)|(GBP)|...|(dollar))s?\b), which matches "dollars", "PESO"
		// and "GBP". A name inside a longer word, such as "marker", fails the closing \b.
		String regex = "(?i)(\\b((" + StringUtils.join(names, ")|(") + "))s?\\b)"; //keywords
		setPattern(new Re2jPattern(Pattern.compile(regex)));
		setMandatorySearchAnnotation(true);
	}
	
	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		// The empty pattern here is a placeholder, since initialize builds the real one.
		return getDescription( CurrencyNameNerAnnotator.class, true, "", "currencyName", EntityBoundaryAnnotation.class );
	}
	
	public List<String> getCurrencyNames() {
		// Every caller gets the same static list.
		return names;
	}

}
