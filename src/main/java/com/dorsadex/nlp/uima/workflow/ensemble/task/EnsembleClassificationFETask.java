/*
 * Runs the training feature-extraction pass for an ensemble classifier, where each training
 * document carries the sub-model results that belong to it. init builds a LocalEnsembleInitializer
 * from the injected ensemble parameters with execution switched off and initializes it. execute
 * then parses every training-set file, wraps it in an EnsembleClassificationDocument whose
 * EnsembleContext repeats those flags and adds that file's sub-model results, and hands it to each
 * processor in autoMLProcessors. createFeatureExtractionProcessor supplies an
 * EnsembleClassificationTrainingFEProcessor built from inherited settings. init must run before
 * execute, because execute reads the initializer.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.task;

import com.dorsadex.document.AutoMLClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleContext;
import com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.fe.EnsembleClassificationTrainingFEProcessor;
import com.dorsadex.nlp.uima.workflow.ensemble.util.LocalEnsembleInitializer;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureExtractClassificationTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Collection;
import java.util.Map;

/**
 * WF Classification Ensemble Training FE Task
 */
public class EnsembleClassificationFETask extends FeatureExtractClassificationTask {

    @Parameter("inputDir")
    private String inputDir;
    @Parameter("partOfEnsemble")
    private boolean isEnsembleSubModel;
    @Parameter("finalEnsembleModel")
    private boolean isEnsemblePrimaryModel;
    @Parameter("ensembleSubModelsIds")
    private Collection<String> ensembleSubModelsIds;

    /**
     * Stays null until init runs; execute asks it for each file's sub-model results.
     */
    private LocalEnsembleInitializer localEnsembleInitializer;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // Execution is fixed to false here and again in each document's context, so the
        // initializer and the processors both see training mode.
        localEnsembleInitializer = LocalEnsembleInitializer.builder()
                .inputDir(inputDir)
                .isEnsembleSubModel(isEnsembleSubModel)
                .isEnsemblePrimaryModel(isEnsemblePrimaryModel)
                .isExecution(false)
                .ensembleSubModelsIds(ensembleSubModelsIds)
                .build();
        // Must finish before execute, since getSubModelsResults is called for every training file.
        localEnsembleInitializer.initialize();
    }

    @Override
    public void execute() {
        try {
            // An exception on one file is wrapped at the inner catch and ends the forEach, so
            // files after it are not processed.
            getTrainSetFileNames().forEach(file -> {
                try {
                    Document document = parseDocument(file);

                    EnsembleClassificationDocument ensembleDocument = EnsembleClassificationDocument.builder()
                            .document((AutoMLClassificationDocument) document)
                            .context(EnsembleContext.builder()
                                    .isSubModel(isEnsembleSubModel)
                                    .isPrimaryModel(isEnsemblePrimaryModel)
                                    .isExecution(false)
                                    .subModelsResults(localEnsembleInitializer.getSubModelsResults(file))
                                    .build())
                            .build();

                    // Every processor receives the same wrapper, in list order.
                    autoMLProcessors.forEach(p -> p.process(ensembleDocument));
                } catch (Exception e) {
                    throw new SdkException(e);
                }
            });
        } catch (Exception e) {
            throw new SdkException(e);
        } finally {
            // Runs on success and on failure, after any exception has been wrapped.
            taskFinish();
        }
    }

    @Override
    protected AutoMLProcessor createFeatureExtractionProcessor(Map<String, Object> configuration) {
        return new EnsembleClassificationTrainingFEProcessor.Builder()
                .interruptOnTimeout(true)
                .resultsFolder(outputFolder)
                .featureExtractors(featureExtractors)
                .languageModelFolder(languageModelFolder)
                .writerClass((Class) configuration.get("dataWriterClassName"))
                .compressFeatures(compressFeatures)
                .feTimeLimit(featureExtractorTimeLimit)
                .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .build();
    }

    /**
     * Descriptor for the {@link EnsembleClassificationFETask}.
     */
    public static class Descriptor extends FeatureExtractClassificationTask.Descriptor<EnsembleClassificationFETask> {

        public Descriptor() {
            super(EnsembleClassificationFETask.class);
        }
    }
}
