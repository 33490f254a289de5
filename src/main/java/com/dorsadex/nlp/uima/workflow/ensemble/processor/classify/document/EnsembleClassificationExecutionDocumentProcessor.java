/*
 * Runs classification execution for ensemble documents. It parses raw content into a document,
 * wraps that with the caller's EnsembleContext, and passes the wrapper to the inherited process
 * method. It also supplies the feature-extraction step by building an
 * EnsembleClassificationExecutionFEProcessor from the experiment configuration map. That processor
 * later reads the context stored on the wrapped document to decide how features are produced.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.document;

import com.dorsadex.document.AutoMLClassificationDocument;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleContext;
import com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.fe.EnsembleClassificationExecutionFEProcessor;
import com.dorsadex.nlp.uima.workflow.model.classify.binary.singlemulti.pipeline.ClassificationExtractionDocumentProcessor;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.util.Map;

public class EnsembleClassificationExecutionDocumentProcessor extends ClassificationExtractionDocumentProcessor {

    public EnsembleClassificationExecutionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        super(modelsFolder, params);
    }

    public String process(String content, String documentId, EnsembleContext context) {
        // The parsed document must be an AutoMLClassificationDocument, or the cast below throws
        // ClassCastException. A null context is rejected when the builder runs.
        final Document document = parseDocument(content, documentId);
        final EnsembleClassificationDocument ensembleDocument = EnsembleClassificationDocument.builder()
            .document((AutoMLClassificationDocument) document)
            .context(context)
            .build();
        // Calls the inherited process overload with the wrapper in place of the plain parsed
        // document, so later steps can reach the context.
        return process(ensembleDocument);
    }

    @Override
    protected AutoMLProcessor getFeatureExtractionProcessor(Map<String, Object> experimentConfiguration) {
        // Both limits become null whenever getAsInteger yields an empty Optional. This leaves an
        // unset limit to the feature-extraction builder's own handling.
        Integer featureExtractorTimeLimit =
            ParameterConvertionUtils.getAsInteger(experimentConfiguration.get("featureExtractorTimeLimit"))
                .orElse(null);
        Integer numberOfFeatureExtractorTimeoutsToBan =
            ParameterConvertionUtils.getAsInteger(experimentConfiguration.get("numberOfFeatureExtractorTimeoutsToBan"))
                .orElse(null);
        // Both paths are read as raw strings, so a non-String value throws ClassCastException.
        // Each is then passed through injectWorkingDirToPath before use.
        String languageModelFolder = (String) experimentConfiguration.get("languageModelFolder");
        languageModelFolder = injectWorkingDirToPath(languageModelFolder);

        String classifierJarPath = (String) experimentConfiguration.get("classifierJarPath");
        classifierJarPath = injectWorkingDirToPath(classifierJarPath);

        // Defaults to false when the needToNormalizeScores entry yields no boolean.
        boolean needToNormalizeScore = ParameterConvertionUtils.getAsBoolean(experimentConfiguration.get("needToNormalizeScores"), false);

        // The processor is built with interruptOnTimeout turned off. The FE entry goes through
        // ParameterSpaceUtil.wrapAsList before it reaches the builder.
        return new EnsembleClassificationExecutionFEProcessor.Builder()
            .interruptOnTimeout(false)
            .feTimeLimit(featureExtractorTimeLimit)
            .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
            .featureExtractors(ParameterSpaceUtil.wrapAsList(experimentConfiguration.get("FE")))
            .languageModelFolder(languageModelFolder)
            .classifierJarPath(classifierJarPath)
            .needToNormalizeScore(needToNormalizeScore)
            .build();
    }
}
