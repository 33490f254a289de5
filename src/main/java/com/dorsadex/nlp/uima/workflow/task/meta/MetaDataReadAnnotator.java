/*
 * UIMA annotator that loads metadata from an evaluation results directory into a named view,
 * creating the view if needed. When the view has no text, it is first filled from the base CAS so
 * handlers see the same document. Handlers then read either one subdirectory per listed sub-model
 * or, with no sub-models, the directory itself.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class MetaDataReadAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Optional JSON list of strings naming subdirectories of evalMetaDataDir.
     */
    @ConfigurationParameter(name = "subModelsJson", description = "list of sub models", mandatory = false)
    private String subModelsJson;

    @ConfigurationParameter(name = "metaDataHandlers", description = "output annotations")
    private String metaDataHandlersJson;

    @ConfigurationParameter(name = "evalMetaDataDir", description = "evaluation result dir")
    private String evalResultsDir;

    @ConfigurationParameter(name = "viewName", description = "view name")
    private String viewName;

    private List<AnnotationMetaDataHandler<?>> handlers;
    private List<String> subModels;

    public static AnalysisEngineDescription getDescription(String subModelsJson,
                                                           String paramEvalResultsDir,
                                                           String metaDataHandlers,
                                                           String viewName) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(MetaDataReadAnnotator.class,
                "subModelsJson", subModelsJson,
                "evalMetaDataDir", paramEvalResultsDir,
                "metaDataHandlers", metaDataHandlers,
                "viewName", viewName);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // A null parameter yields an empty list, which sends process down the branch that reads
        // evalResultsDir directly; "[]" has the same effect.
        this.subModels = subModelsJson != null ?
                GsonUtils.GSON.fromJson(subModelsJson, GsonUtils.TYPE_LIST_STRING) :
                new ArrayList<>();
        try {
            this.handlers = (List<AnnotationMetaDataHandler<?>>) JsonSerializationUtil.readObjectFromString(metaDataHandlersJson);
        } catch (IOException e) {
            // IOException is rethrown as SdkException, which initialize does not declare.
            throw new SdkException(e);
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // Passes true, so the view is created when missing.
        JCas view = JCasUtil.getView(jCas, viewName, true);
        // A fresh view has no text and gets filled: TagUtils.copy runs from the base CAS to the
        // view, then the base text is set; a view that already has text is left as is.
        if (StringUtils.isBlank(view.getDocumentText())) {
            TagUtils.copy(jCas, view);
            view.setDocumentText(jCas.getDocumentText());
        }
        Path evalResult = Paths.get(evalResultsDir);
        if (!subModels.isEmpty()) {
            // Example: evalResultsDir "/eval" with sub-models a and b where only "/eval/a" exists
            // gives one read per handler from "/eval/a"; missing ones are skipped without error.
            subModels.stream()
                    .map(evalResult::resolve)
                    .filter(Files::exists)
                    .forEach(path -> handlers.forEach(handler -> handler.readMetaData(view, path)));
        } else {
            // Without sub-models, handlers read evalResultsDir itself into the view.
            handlers.forEach(h -> h.readMetaData(view, evalResult));
        }
    }
}
