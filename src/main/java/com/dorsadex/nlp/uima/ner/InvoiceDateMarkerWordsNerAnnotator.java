/*
 * Marks the labels that introduce a date on business documents, such as "Invoice date", "Bill
 * Thru" or "Date of Notice". Matching uses a single case-insensitive regular expression that is
 * handed to the base class. initialize additionally sets the mandatory search annotation flag
 * after the base setup.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Time and date connotation recognition.
 *
 * <br>Example 1: "<b>Invoice date</b>" in "Invoice date 10/10/2017"
 * <br>Example 2: "<b>Billing date</b>" in "Billing date 10/10/2017"
 * <br>Example 3: "<b>Date</b>" in "Date 10/10/2017"
 */
@Deprecated
public class InvoiceDateMarkerWordsNerAnnotator extends Re2jBasedNerAnnotator {
	public static final String MENTION_TYPE = "invoiceDateMarkerWords";
	/**
	 * Has two branches: a document or event word, then optional spaces, hyphens, em dashes or
	 * underscores, then "date" or "Thru"; or "date", an optional "of", and an event word such as
	 * "Created". There are no word boundaries, so "Reissue date" yields "Issue date".
	 */
	public static final String REGEXP = "(?i)((((Credit Memo)|(Invoice)|(Statement)|(Billing)|(Bill)|(Debit note)|(Preparation)|(Print)|(Issue)|(Mail)|" +
			"(Start)|(reference)|(reference)|(request)|(effective)|(Closing)|(Future)|(Shipping)|" +
			"(Order)|(ISSUED))[\\s\\-\\\u2014\\_]*((date)|(Thru)))|((date)[\\s\\-\\\u2014\\_]*(of)?[\\s\\-\\\u2014\\_]*((Created)|(Event)|(Notice)|(merchandise signed)|" +
			"(merchandise delivered))))";

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription(
				InvoiceDateMarkerWordsNerAnnotator.class,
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
