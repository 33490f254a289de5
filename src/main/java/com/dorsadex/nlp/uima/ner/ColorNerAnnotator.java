/*
 * Finds colour mentions from the colors.txt dictionary, ignoring case. The factory methods differ
 * only in whether dictionaryFolderPath is set. The case flag is assigned in initialize before the
 * inherited setup runs.
 */
package com.dorsadex.nlp.uima.ner;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class ColorNerAnnotator extends BaseDictionaryNerAnnotator {

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		// Assigned before super.initialize, so the inherited setup already sees it.
		isCaseSensitive = false;
		super.initialize(context);
	}
	
	@Override
	protected String getMentionType() {
		return "color";
	}
	
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    	return AnalysisEngineFactory.createEngineDescription(ColorNerAnnotator.class, null, new Object[0]);
    }
    
	public static AnalysisEngineDescription getDescription(String folderPath) throws ResourceInitializationException {
    	// Same as the no-argument form, except the dictionary is looked up under folderPath.
    	return AnalysisEngineFactory.createEngineDescription(ColorNerAnnotator.class, null, new Object[]{"dictionaryFolderPath", folderPath});
   }
	
	@Override
	protected String getDictionaryFileName() {
		return "colors.txt";
	}

	
}
