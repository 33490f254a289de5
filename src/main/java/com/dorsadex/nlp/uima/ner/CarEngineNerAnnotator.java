/*
 * Tags engine descriptions with one case-insensitive regular expression, passing true for whole
 * match and EntityBoundaryAnnotation as the search type.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class CarEngineNerAnnotator extends Re2jBasedNerAnnotator {

    public static final String MENTION_TYPE = "car_engine";

    /**
     * Matches forms such as "2.0L", "I-4", "4-cyl", "6 Cylinder", "V8", "12V" and the fixed terms;
     * there are no word boundaries, so "Turbo" also matches inside "Turbocharged".
     */
    public static final String REGEXP = "(?i)([\\d,]+(\\.\\d+)?L|I-\\d+|[\\w\\-]+\\s*(cyl|Cylinder)|V\\d|\\d+V|DOHC|MFI|VVT|FFV|Turbo|Unleaded)";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return Re2jBasedNerAnnotator.getDescription(CarEngineNerAnnotator.class, true, REGEXP, MENTION_TYPE,
                EntityBoundaryAnnotation.class);
    }

    @Override
    public void initialize(UimaContext uContext) throws ResourceInitializationException {
        super.initialize(uContext);
        // Set after super.initialize so that a CAS without search annotations fails.
        setMandatorySearchAnnotation(true);
    }
}
