/*
 * Finds car makes listed one per line in car_makes.txt, matched case-sensitively and reported as
 * car_make.
 */
package com.dorsadex.nlp.uima.ner;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;

public class CarMakeNerAnnotator extends BaseDictionaryNerAnnotator {

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        // Must precede super.initialize, where the pattern is compiled according to this flag.
        isCaseSensitive = true;
        super.initialize(context);
    }

    @Override
    protected String getMentionType() {
        return "car_make";
    }

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        // Gives no folder parameter, so the dictionary comes from the classpath under
        // /dictionary/.
        return AnalysisEngineFactory.createEngineDescription(CarMakeNerAnnotator.class, null, new Object[0]);
    }

    public static AnalysisEngineDescription getDescription(String dictionaryFolderPath)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(CarMakeNerAnnotator.class,
                null, PARAM_DICTIONARY_FOLDER_PATH, dictionaryFolderPath);
    }

    @Override
    protected String getDictionaryFileName() {
        return "car_makes.txt";
    }
}
