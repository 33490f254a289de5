/*
 * A UIMA annotator that, for each CAS, looks up the view named by the viewName parameter. It asks
 * every metadata handler inherited from BaseMetaDataAnnotator to create tag annotations in that
 * view. getDescription builds the engine description, setting both the handler string and the view
 * name.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class MetaDataTagAnnotator extends BaseMetaDataAnnotator {

    @ConfigurationParameter(name = "viewName", description = "view name")
    private String viewName;

    public static AnalysisEngineDescription getDescription(String metaDataHandlers, String viewName)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(MetaDataTagAnnotator.class,
                "metaDataHandlers", metaDataHandlers,
                "viewName", viewName);
    }

    @Override
    public void process(JCas jCas) {
        // Passing false asks uimaFIT not to create the view when it is absent.
        JCas view = JCasUtil.getView(jCas, viewName, false);
        handlers.forEach(handler -> handler.createTagAnnotations(view));
    }
}
