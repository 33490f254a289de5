/*
 * Finds vehicle identification numbers as whole tokens of exactly 17 digits or uppercase letters.
 * The regex passes to the inherited matcher through getDescription, and initialize enables the
 * mandatory search-annotation setting.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * A NER annotator that detects car VIN numbers by regex
 * 
 */ 
public class CarVinNumberNerAnnotator extends Re2jBasedNerAnnotator {
    public static final String MENTION_TYPE = "car_vin";
    /**
     * There is no case flag, so lowercase letters never match. An 18-character run gives no match,
     * because no word boundary falls inside it.
     */
    public static final String REGEXP = "\\b[0-9A-Z]{17}\\b";
    
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription( CarVinNumberNerAnnotator.class, true, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class );
    }
    
    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        setMandatorySearchAnnotation(true);
    }

}
