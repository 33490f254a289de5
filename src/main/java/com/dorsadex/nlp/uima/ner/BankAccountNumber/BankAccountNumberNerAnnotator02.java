/*
 * Passes REGEXP with mention type bankAccountNumber02 and EntityBoundaryAnnotation to
 * BaseRegexNerAnnotator's description builder; initialize makes the search annotation mandatory
 * after base initialisation.
 */
package com.dorsadex.nlp.uima.ner.BankAccountNumber;

import com.dorsadex.nlp.uima.ner.BaseRegexNerAnnotator;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class BankAccountNumberNerAnnotator02 extends BaseRegexNerAnnotator {

    public static final String MENTION_TYPE = "bankAccountNumber02";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return BaseRegexNerAnnotator.getDescription(BankAccountNumberNerAnnotator02.class,
                true, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class);
    }

    @Override
    public void initialize(UimaContext aContext) throws ResourceInitializationException {
        super.initialize(aContext);
        setMandatorySearchAnnotation(true);
    }

    // 10 or 12 digits (optionally separated), or a XX0000/000000/XX style number
    public static final String REGEXP = "\\b(((\\d-?\\s*){10})|((\\d-?\\s*){12})|([A-Z]{2}\\d{4}/\\d{6}/[A-Z]{2}))\\b";
}
