/*
 * Runs each metadata handler's tag creation over one named view of the CAS, with the handlers
 * built from JSON by the base class.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class MataDataTagAnnotator extends BaseMetaDataAnnotator {

    @ConfigurationParameter(name = "viewName", description = "view name")
    private String viewName;

    /**
     * Both arguments are strings: the handler list as JSON and the view name.
     */
    public static AnalysisEngineDescription getDescription(String metaDataHandlers, String viewName) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(MataDataTagAnnotator.class,
                "metaDataHandlers", metaDataHandlers,
                "viewName", viewName);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // Passes false, so no view is created; handlers then run in list order against it.
        JCas view = JCasUtil.getView(jCas, viewName, false);
        handlers.forEach(handler -> handler.createTagAnnotations(view));
    }
}
