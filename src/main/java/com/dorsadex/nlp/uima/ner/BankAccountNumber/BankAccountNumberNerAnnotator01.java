/*
 * Marks runs of characters matched by REGEXP: getDescription hands REGEXP, mention type
 * bankAccountNumber01 and EntityBoundaryAnnotation to BaseRegexNerAnnotator's description builder.
 * initialize sets the search annotation mandatory once base initialisation has run.
 */
package com.dorsadex.nlp.uima.ner.BankAccountNumber;

import com.dorsadex.nlp.uima.ner.BaseRegexNerAnnotator;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class BankAccountNumberNerAnnotator01 extends BaseRegexNerAnnotator {

    public static final String MENTION_TYPE = "bankAccountNumber01";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return BaseRegexNerAnnotator.getDescription(BankAccountNumberNerAnnotator01.class,
                true, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class);
    }

    @Override
    public void initialize(UimaContext aContext) throws ResourceInitializationException {
        super.initialize(aContext);
        setMandatorySearchAnnotation(true);
    }

    /**
     * Matches 5 to 20 units, each a digit, uppercase letter, '-', '.', '*' or a bullet with
     * optional spaces around it, bounded by whitespace, punctuation or text edges; "AB-12.34" is 8
     * units and matches.
     */
    public static final String REGEXP = "(?s)(?<=\\s|^|\\p{Punct})(?:[0-9\\p{Lu}\\-\\.\\*]|\\s*\u2022\\s*){5,20}(?=\\s|$|\\p{Punct})";
}
