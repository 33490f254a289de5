/*
 * Marks the labels that introduce an invoice or document number, such as "Invoice #", "Reference:"
 * or "Factura". Matching uses a single case-insensitive regular expression that is passed to the
 * base class. initialize additionally sets the mandatory search annotation flag after the base
 * setup.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Recognizes the word that suggests that it marks an invoice number, for example:
 *
 * <br>Example 1: "<b>File</b>  No. 12345"
 * <br>Example 2: "<b>Reference</b>: 12345"
 * <br>Example 3: "<b>Invoice    #</b> 12345"
 */
@Deprecated
public class InvoiceNumberMarkerWordsNerAnnotator extends Re2jBasedNerAnnotator {
	public static final String MENTION_TYPE = "invoiceNumberMarkerWords";
	/**
	 * A keyword must be followed, after optional separators, by "#", ":", "No" plus one
	 * punctuation or symbol character, or "Numbe" with an optional "r". For example, "File No.
	 * 12345" yields "File No.". "[Il]" also accepts a lowercase L in place of I. The Spanish
	 * phrases match on their own.
	 */
	public static final String REGEXP = "(?i)(((([Il]nvoice)|([Il]nv)|(File)|(Reference)|(Document)|(Statement)|(Billing)|(Folio)|(DE VENTA))[\\s\\-\\\u2014\\_]*" +
			"(([#:])|(No[\\p{P}\\p{S}])|(Numbe(r)?)))|(No.Gula)|(Nota de Debito)|(Nota de Credito)|(Numero de Recibo)|" +
			"(Factura)|(Numero de Factura)|(Serie))";

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription(
				InvoiceNumberMarkerWordsNerAnnotator.class,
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
