/*
 * Trains two TF-IDF models from the instance data under modelDirectory plus "instances/": the
 * document-frequency model first, then the token-frequency model. Each model is saved to a path
 * given by TfIdfFEAnnotator. Each is trained inside a lock keyed by its file's absolute path, and
 * any existing file at that path is deleted before training. Any failure is logged and rethrown as
 * a RuntimeException naming the instance folder.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.tfidf;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.nlp.uima.fe.tfidf.TfidfExtractor;
import com.dorsadex.nlp.uima.api.writer.ParallelInstanceDataWriter;
import com.dorsadex.nlp.uima.util.ExecutionInLockException;
import com.dorsadex.nlp.uima.util.LockUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainLanguageModelTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(TrainLanguageModelTask.class);

    public static final String PARAM_INPUT_DIR = "modelDirectory";
    public static final String PARAM_MIN_DOC_FEATURE_FREQUENCY = "minDocFeatureFrequency";


    @Parameter(PARAM_INPUT_DIR)
    private String modelDirectory;

    @Parameter(PARAM_MIN_DOC_FEATURE_FREQUENCY)
    private Integer minDocFeatureFrequency;

    private TfidfExtractor<String, Content> documentExtractor;
    private TfidfExtractor<String, Content> tokenExtractor;

    public void execute() {
        // modelDirectory is joined without a separator, so it must end with "/". For example,
        // "/out/" becomes "/out/instances/".
        String featuresDirectory = modelDirectory + "instances/";

        // The same Iterable is walked twice, once for each model.
        Iterable<Instance<String>> instances = ParallelInstanceDataWriter.loadFromDirectory(new File(featuresDirectory));

        try {
            // If the document-frequency step throws, the token-frequency model is not trained.
            trainAndSaveDfModel(instances);
            trainAndSaveTfModel(instances);
        } catch (Exception e) {
            logger.error("Couldn't train and save tf*idf for instances from {}", featuresDirectory, e);
            throw new RuntimeException("Couldn't train and save tf*idf for instances from " + featuresDirectory, e);
        }
    }

    private void trainAndSaveTfModel(Iterable<Instance<String>> instances) throws Exception {
        final File tfFile = new File(TfIdfFEAnnotator.tfModelPath(modelDirectory));
        // The lock is keyed by the absolute path, so the delete, train and save for one file
        // happen under that file's lock.
        LockUtils.acquireLockAndExecute(tfFile.getAbsolutePath(), () -> {
            deleteFileIfExist(tfFile);

            // Token-frequency extractor with no sub-extractor and no minimum-frequency threshold.
            tokenExtractor = new TfidfExtractor<>("tf", null, TfidfExtractor.FrequencyType.TOKEN);
            tokenExtractor.trainSdkInstances(instances);

            try {
                tokenExtractor.save(tfFile.toURI());
            } catch (IOException e) {
                // A save failure is rethrown as ExecutionInLockException from inside the locked
                // block.
                throw new ExecutionInLockException(e);
            }
        });
    }

    private void trainAndSaveDfModel(Iterable<Instance<String>> instances) throws Exception {
        final File dfFile = new File(TfIdfFEAnnotator.dfModelPath(modelDirectory));
        LockUtils.acquireLockAndExecute(dfFile.getAbsolutePath(), () -> {
            deleteFileIfExist(dfFile);

            // The minimum document feature frequency is applied only to the document-frequency
            // model.
            documentExtractor = new TfidfExtractor<>("df", null, TfidfExtractor.FrequencyType.DOCUMENT, minDocFeatureFrequency);
            documentExtractor.trainSdkInstances(instances);

            try {
                documentExtractor.save(dfFile.toURI());
            } catch (IOException e) {
                throw new ExecutionInLockException(e);
            }
        });
    }

    /**
     * A missing file is a no-op. A failed delete is logged and rethrown, which stops that model's
     * training before anything is written.
     */
    private void deleteFileIfExist(File file) {
        try {
            if(file.exists()) {
                FileUtils.forceDelete(file);
            }
        } catch (IOException e) {
            logger.warn("Couldn't delete file {}", file.getAbsolutePath());
            throw new ExecutionInLockException(e);
        }
    }

    /**
     * Workflow-side builder that sets this task's two parameters under the shared keys.
     */
    public static class Descriptor extends TaskDescriptor<TrainLanguageModelTask> {
        public Descriptor() {
            super(TrainLanguageModelTask.class);
        }

        public Descriptor modelDirectory(String value) {
            return (Descriptor) parameter(PARAM_INPUT_DIR, value);
        }

        public Descriptor minDocFeatureFrequency(Integer value) {
            return (Descriptor) parameter(PARAM_MIN_DOC_FEATURE_FREQUENCY, value);
        }
    }
}
