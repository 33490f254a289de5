/*
 * Finds currency symbols with a one-character class, so each match is exactly one symbol: in
 * "$100" only "$" is marked. The pattern, the "currencyCode" mention type and
 * EntityBoundaryAnnotation reach the inherited regex annotator through getDescription.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Annotator for currency signs by regular expressions.
 * 
 *
 */
@Deprecated
public class CurrencySymbolNerAnnotator extends Re2jBasedNerAnnotator {

    public static final String MENTION_TYPE = "currencyCode";
    public static final String REGEXP = "[$€£฿¢₡₫ƒ₭₤₦₨₱៛₪৳₸₮₩¥؋₵₲₴]";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription( CurrencySymbolNerAnnotator.class, true, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class );
    }
}
