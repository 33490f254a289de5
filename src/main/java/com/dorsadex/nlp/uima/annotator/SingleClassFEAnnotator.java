/*
 * Document classifier that gives every document the same configured category with score 1.0,
 * adding one zero-length ClassifiedDocument at offset 0 of the document's JCas. It registers no
 * feature extractors, so nothing about the document affects the result.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.initialize.ConfigurationParameterInitializer;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.resource.ResourceInitializationException;

public class SingleClassFEAnnotator extends BaseDocumentAnnotator {
    public static final double DEFAULT_SINGLE_SCORE = 1.0;
    public static final String PARAM_SINGLE_CLASS_NAME = "singleClassName";

    @ConfigurationParameter(name = PARAM_SINGLE_CLASS_NAME)
    private String singleClassName;

    @Override
    public void initialize(final UimaContext context) throws
            ResourceInitializationException {
        // Only the configuration parameters are injected here; super.initialize is not called.
        ConfigurationParameterInitializer.initialize(this, context);
    }

    @Override
    protected void initExtractors() throws ResourceInitializationException {
    }

    @Override
    protected void classify(Document document, UimaDocument target) throws AnalysisEngineProcessException {
        // The target argument is not consulted; the result goes into the JCas of the given
        // document.
        ClassifiedDocument result = new ClassifiedDocument(document.getJCas(), 0, 0);
        result.setCategory(singleClassName);
        result.setScore(DEFAULT_SINGLE_SCORE);
        result.addToIndexes();
    }
}
