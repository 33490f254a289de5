/*
 * Document reader whose stage is an IeDocumentReadingAnnotator built with this object's source
 * view setting.
 */
package com.dorsadex.nlp.uima.docparser;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class IeDocumentReader implements DocumentReader {
    /**
     * Left null by the no-argument constructor and passed to the builder as it is.
     */
    private String sourceView;

    public IeDocumentReader() {
    }

    public IeDocumentReader(String sourceView) {
        this.sourceView = sourceView;
    }

    @Override
    public AnalysisEngineDescription getReaderDescription() throws ResourceInitializationException {
        return new IeDocumentReadingAnnotator.Builder()
                .sourceView(sourceView)
                .build();
    }

}
