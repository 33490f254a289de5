/*
 * Runs feature extraction for ensemble evaluation or execution, with this task always acting as
 * the primary model. init builds and initializes a LocalEnsembleInitializer using the injected
 * sub-model flag, sub-model ids, input directory and execution flag. parseDocument overrides the
 * parent's parsing so that each document comes back wrapped in an EnsembleClassificationDocument
 * carrying those flags and its own sub-model results. getFeatureExtractionProcessor returns an
 * EnsembleClassificationExecutionFEProcessor using the classifier jar and a score-normalization
 * choice. The Descriptor sets three of the four ensemble parameters; it has no setter for
 * ensembleSubModelsIds.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.task;

import com.dorsadex.document.AutoMLClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleContext;
import com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.fe.EnsembleClassificationExecutionFEProcessor;
import com.dorsadex.nlp.uima.workflow.ensemble.util.LocalEnsembleInitializer;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationEvalTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * Task used for execution of the feature extraction
 */
public class EnsembleDocumentClassificationEvalTask extends DocumentClassificationEvalTask {

    @Parameter("partOfEnsemble")
    private boolean isEnsembleSubModel;
    @Parameter("ensembleSubModelsIds")
    private Collection<String> ensembleSubModelsIds;
    @Parameter("inputDir")
    private String inputDir;
    @Parameter("isExecution")
    private boolean isExecution;

    private LocalEnsembleInitializer localEnsembleInitializer;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        localEnsembleInitializer = LocalEnsembleInitializer.builder()
                .inputDir(inputDir)
                .isEnsembleSubModel(isEnsembleSubModel)
                .isEnsemblePrimaryModel(true)
                .isExecution(isExecution)
                .ensembleSubModelsIds(ensembleSubModelsIds)
                .build();
        localEnsembleInitializer.initialize();
    }

    @Override
    protected Document parseDocument(Path docPath) throws IOException {
        // Sub-model results are fetched before the parent parses the file, so a lookup failure
        // means the file is never parsed.
        EnsembleContext.Builder ensembleContextBuilder = EnsembleContext.builder()
                .isSubModel(isEnsembleSubModel)
                .isPrimaryModel(true)
                .isExecution(isExecution)
                .subModelsResults(localEnsembleInitializer.getSubModelsResults(docPath));

        Document document = super.parseDocument(docPath);

        return EnsembleClassificationDocument.builder()
                .document((AutoMLClassificationDocument) document)
                .context(ensembleContextBuilder.build())
                .build();
    }

    @Override
    protected AutoMLProcessor getFeatureExtractionProcessor(Map<String, Object> configuration) {
        // Whether scores are normalized is decided from the configuration map by the inherited
        // isNeedToNormalizeScore.
        boolean isNormalizeScore = isNeedToNormalizeScore(configuration);

        return new EnsembleClassificationExecutionFEProcessor.Builder()
                .interruptOnTimeout(true)
                .needToNormalizeScore(isNormalizeScore)
                .classifierJarPath(getClassifierJarPath())
                .featureExtractors(featureExtractors)
                .languageModelFolder(languageModelFolder)
                .feTimeLimit(featureExtractorTimeLimit)
                .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .build();
    }

    public static class Descriptor extends DocumentClassificationEvalTask.Descriptor<EnsembleDocumentClassificationEvalTask> {
        public Descriptor() {
            super(EnsembleDocumentClassificationEvalTask.class);
        }

        public Descriptor isEnsembleSubmodel(boolean isEnsembleModel) {
            // Each setter casts the inherited parameter result back to Descriptor so calls can be
            // chained.
            return (Descriptor) parameter("partOfEnsemble", isEnsembleModel);
        }

        public Descriptor inputDir(String workingDir) {
            return (Descriptor) parameter("inputDir", workingDir);
        }

        public Descriptor isExecution(boolean isEnsembleExecution) {
            return (Descriptor) parameter("isExecution", isEnsembleExecution);
        }
    }
}
