/*
 * Runs the first stage of building a TF-IDF language model: each training document is parsed, then
 * passed through an annotator processor and a parallel TF-IDF processor. The TF-IDF processor is
 * set up with the language model folder and a parallel instance data writer. init loads the
 * experiment configuration, builds the two processors in that order and fires their init lifecycle
 * events. execute needs init to have run first, because it uses the processor list and the
 * document definition generator created there. The training set is either a file listing one path
 * per line or a directory whose direct files are used, and destroy events fire after execute
 * whether or not it failed.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.tfidf;

import com.dorsadex.automl.fe.processor.ParallelTfIdfProcessor;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.api.writer.ParallelInstanceDataWriter;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PrepareTfidfLanguageModelTask extends BaseTask {

    private static final String PARAM_TRAINING_SET_FOLDER = "mlTrainingSetFolder";
    private static final String PARAM_JSON_SUBEXTRACTOR = "mlJsonSubExtractor";
    private static final String PARAM_LANGUAGE_MODEL_FOLDER = "mlModelFolder";
    private static final String PARAM_RESOURCES_DIR = "resourcesDirectory";

    @Parameter(PARAM_TRAINING_SET_FOLDER)
    private String trainingSetFolder;

    @Parameter(PARAM_JSON_SUBEXTRACTOR)
    private String jsonSubExtractor;

    @Parameter(PARAM_LANGUAGE_MODEL_FOLDER)
    private String languageModelFolder;

    @Parameter(PARAM_RESOURCES_DIR)
    private String resourcesDir;
    
    /**
     * These two keys appear as literal strings here and again in Descriptor, so renaming one side
     * alone breaks the binding.
     */
    @Parameter("experimentConfigurationPath")
    private String experimentConfigurationPath;

    @Parameter("autoMLDocumentParser")
    private AutoMLDocumentParser documentParser;

    /**
     * The order of this list is the order in which each document visits the processors, and the
     * order of init and destroy events.
     */
    private List<AutoMLProcessor> autoMLProcessors;
    private DocumentDefinitionGenerator documentDefinitionGenerator;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        // Runs the base task's initialisation before experimentConfigurationPath is read.
        super.init(params);
        Map<String, Object> configuration = ModelConfigurationUtils.loadExperimentConfiguration(experimentConfigurationPath);

        autoMLProcessors = new ArrayList<>();
        autoMLProcessors.add(getSdkAnnotatorProcessor(configuration));
        autoMLProcessors.add(new ParallelTfIdfProcessor.Builder()
                .countsExtractorJson(jsonSubExtractor)
                .interruptOnTimeout(true)
                .seed(ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null))
                .languageModelFolder(languageModelFolder)
                .writerClass(ParallelInstanceDataWriter.class)
                .build());
        
        // Each processor receives its init event with empty parameters, after both processors have
        // been built.
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));
        documentDefinitionGenerator = new DocumentDefinitionGenerator();
    }

    public void execute() {
        try {
            // Reading the file list sits inside the outer try, so an IOException from it is
            // wrapped as an SdkException below.
            getTrainSetFileNames().forEach(file -> {
                try {
                    DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(file);
                    Document document = documentParser.process(documentDefinition, DocumentParserConfigurationData.emptyConfiguration());
                    autoMLProcessors.forEach(p -> p.process(document));
                } catch (Exception ex) {
                    // Any failure on one file aborts the whole run, and the message carries only
                    // the file name, not its folder.
                    throw new SdkException("Error processing file:" + file.toFile().getName(), ex);
                }
            });
        } catch (SdkException e) { 
            // SdkExceptions are rethrown as they are, so a per-file error keeps its file-name
            // message instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            throw new SdkException(e);
        } finally {
            // Destroy events fire on success and on failure, so processors can release resources
            // or flush output either way.
            taskFinish();
        }
    }

    private void taskFinish() {
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeDestroy(p));
    }

    /**
     * The annotator list comes from the configuration's "annotators" entry, passed through
     * wrapAsList before it reaches the builder.
     */
    private AutoMLProcessor getSdkAnnotatorProcessor(Map<String, Object> configuration) {
        return new SdkAnnotatorProcessor.Builder()
                .annotators(ParameterSpaceUtil.wrapAsList(configuration.get("annotators")))
                .resourcesDir(resourcesDir)
                .interruptOnTimeout(true)
                .build();
    }

    private List<Path> getTrainSetFileNames() throws IOException {
        Path trainingSetPath = Paths.get(trainingSetFolder);
        List<Path> trainSetFileNames;
        // A regular file is read as a manifest: each line becomes a path, resolved against the
        // working directory if it is relative.
        if (Files.isRegularFile(trainingSetPath)) {
            trainSetFileNames = Files.readAllLines(trainingSetPath).stream()
                    .map(line -> Paths.get(line))
                    .collect(Collectors.toList());
        } else {
            // Depth 1 keeps only the folder's direct children, and symbolic links are followed.
            // The stream is closed by try-with-resources, and the filter drops the folder itself
            // and any subfolders.
            try (Stream<Path> paths = Files.walk(trainingSetPath, 1, FileVisitOption.FOLLOW_LINKS)) {
                trainSetFileNames = paths.filter(path -> Files.isRegularFile(path)).collect(Collectors.toList());
            }
        }
        return trainSetFileNames;
    }

    /**
     * Workflow-side builder for this task, and each setter casts the base parameter() result back
     * to Descriptor so the calls can be chained.
     */
    public static class Descriptor extends TaskDescriptor<PrepareTfidfLanguageModelTask> {
        public Descriptor() {
            super(PrepareTfidfLanguageModelTask.class);
        }

        public Descriptor trainingSetFolder(String value) {
            return (Descriptor) parameter(PARAM_TRAINING_SET_FOLDER, value);
        }

        public Descriptor jsonSubExtractor(String value) {
            return (Descriptor) parameter(PARAM_JSON_SUBEXTRACTOR, value);
        }

        public Descriptor languageModelFolder(String value) {
            return (Descriptor) parameter(PARAM_LANGUAGE_MODEL_FOLDER, value);
        }

        public Descriptor resourcesDir(String value) {
            return (Descriptor) parameter(PARAM_RESOURCES_DIR, value);
        }
        
        public Descriptor documentParser(AutoMLDocumentParser parser) {
            return (Descriptor) parameter("autoMLDocumentParser", parser);
        }
        
        public Descriptor experimentConfigurationPath(String value) {
            return (Descriptor) parameter("experimentConfigurationPath", value);
        }
    }
}
