/*
 * Finds car transmission mentions with one case-insensitive regex over known transmission names
 * and abbreviations. The pattern and mention type reach the inherited regex machinery through
 * getDescription, and initialize turns on the mandatory search-annotation setting after the
 * inherited setup.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * A NER annotator that detects car transmissions by regex
 * 
 */ 
public class CarTransmissionNerAnnotator extends Re2jBasedNerAnnotator{
    public static final String MENTION_TYPE = "car_transmission";
    /**
     * The last branch covers gear counts such as "6-speed", "5 spd" or "8speed". Automatic comes
     * before Auto, so the longer word is tried first.
     */
    public static final String REGEXP = "(?i)(Automatic|Auto|DCT|CVT|SAT|SMG|SSG|EGC|SST|DSG|PDK|EDC|ACS|EGS|Continuously[-\\s]Variable|Dual[-\\s]Clutch|Single[-\\s]Speed|semi[-\\s]automatic|E[-\\s]Gear|EZ[-\\s]Drive|N/A|F1|Manual|Electrohydraulic|Saxomat|Easytronic|Dualogic|NAVi5|Opticruise|Sensonic|Selespeed|SensoDrive|Speedgear|Sportshift|Tiptronic|MasterShift|quattro|\\d+\\s*-?\\s*(speed|spd))";
    
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        // EntityBoundaryAnnotation is passed together with the pattern and the mention type.
        return getDescription( CarTransmissionNerAnnotator.class, true, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class );
    }
    
    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        setMandatorySearchAnnotation(true);
    }
}
