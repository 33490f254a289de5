/*
 * Marks the labels that introduce a tax amount, such as "Total VAT", "VAT amount" or a lone "TAX".
 * Matching uses a single case-insensitive regular expression that is passed to the base class.
 * initialize additionally sets the mandatory search annotation flag after the base setup.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Recognizes the word that suggests that it marks an invoice taxes, for example:
 *
 * <br>Example 1: <b>"Total VAT"</b>  1000.00
 * <br>Example 2: "<b>VAT amount</b>: 1000.00
 * <br>Example 3: "<b>TAX    </b> 1000.00
 */
@Deprecated
public class InvoiceTaxAmountMarkerWordsNerAnnotator extends Re2jBasedNerAnnotator {
	public static final String MENTION_TYPE = "InvoiceTaxAmountMarkerWords";
	/**
	 * Word boundaries enclose the whole alternation, so "TAXES" does not match, and a bare "VAT"
	 * is not listed at all. The dot in "excl. VAT" matches any character.
	 */
	public static final String REGEXP = "(?i)\\b((VAT EE)|(VAT Amount)|(Total VAT)|(VAT Total)|(Amount VAT)|(Net VAT)|(excl. VAT)|(VAT Number)|(Impuestos)|" +
	                                    "(Tax Amount)|(SALES TAX)|(VAT\\s*@\\s*20%)|(%\\s*VAT)|(TAX))\\b";

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription(
				InvoiceTaxAmountMarkerWordsNerAnnotator.class,
				true,
				REGEXP,
				MENTION_TYPE,
				EntityBoundaryAnnotation.class);
	}

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		// This runs after super.initialize, so the value set here is the one in effect.
		setMandatorySearchAnnotation(true);
	}

}
