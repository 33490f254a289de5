/*
 * UIMA annotator that asks each configured handler to read metadata from a directory into the CAS
 * it processes. The handler list is deserialized from JSON once in initialize and reused for every
 * document.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.BaseAnnotationMetaDataHandler;

import java.nio.file.Paths;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class MetaDataClassificationReadAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Holds the directory as a string; it is turned into a Path only when handlers run.
     */
    @ConfigurationParameter(name = "evalMetaDataDir", description = "evaluation result dir")
    private String metaDataDir;

    @ConfigurationParameter(name = "viewName", description = "view name to store annotations")
    private String viewName;

    @ConfigurationParameter(name = "metaDataHandlers", description = "json serialized handlers")
    private String handlersJson;

    private List<BaseAnnotationMetaDataHandler> handlers;

    public static AnalysisEngineDescription getDescription(String paramEvalResultsDir, String handlersJson, String viewName)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(MetaDataClassificationReadAnnotator.class,
                "evalMetaDataDir", paramEvalResultsDir,
                "metaDataHandlers", handlersJson,
                "viewName", viewName);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        try {
            super.initialize(context);
            // Any failure here, including one from super.initialize, surfaces as
            // ResourceInitializationException.
            handlers = (List<BaseAnnotationMetaDataHandler>) JsonSerializationUtil.readObjectFromString(handlersJson);
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            // Handlers receive the CAS passed to process, not a view looked up by viewName, and
            // run in list order; the Path is built once per handler call.
            handlers.forEach(handler -> handler.readMetaData(jCas, Paths.get(metaDataDir)));
        } catch (Exception e) {
            // The first handler that throws stops the ones after it for this document.
            throw new AnalysisEngineProcessException(e);
        }
    }
}
