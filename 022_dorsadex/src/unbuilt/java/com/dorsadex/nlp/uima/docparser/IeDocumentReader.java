/*
 * Document reader whose description is an IeDocumentReadingAnnotator set up with the stored source
 * view name; the no-argument constructor leaves that name null.
 */
package com.dorsadex.nlp.uima.docparser;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class IeDocumentReader implements DocumentReader {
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
