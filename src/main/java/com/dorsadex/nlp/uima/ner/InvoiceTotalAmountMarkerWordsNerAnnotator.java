/*
 * Recognizes invoice total marker phrases by passing a case-insensitive regular expression and the
 * mention type to the inherited Re2jBasedNerAnnotator setup, with EntityBoundaryAnnotation as the
 * annotation class.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class InvoiceTotalAmountMarkerWordsNerAnnotator extends Re2jBasedNerAnnotator {

    public static final String MENTION_TYPE = "InvoiceTotalAmountMarkerWords";
    /**
     * Any run of spaces, hyphens, em dashes or underscores, or none at all, may sit between the
     * two words, so "InvoiceTotal" and "Amount - Due" both match; the only single word accepted is
     * "Totals", not "Total".
     */
    public static final String REGEXP = "(?i)\\b((((Order)|(Invoice)|(Total)|(New)|(Amount)|(Actual))[\\s\\-\\—\\_]*((Total(s?))|(Amount)|(Charges)|(Payable)|(Value)|(Due)|(Charges)|(Price)))|(Totals))\\b";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(InvoiceTotalAmountMarkerWordsNerAnnotator.class, true, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        this.setMandatorySearchAnnotation(true);
    }
}
