/*
 * Runs the configured annotators over each training document so that auto-tagged chunks are
 * written to an output folder. init loads the experiment configuration, builds the annotator list
 * and a finder over it, and builds parser settings from the field definitions, with every field
 * code marked as gold. It then prepares the document definition generator and two processors, and
 * runs lifecycle init on each. execute needs exactly one annotator that produces AutoTaggedChunk.
 * It then reads a list of document paths, parses each document, and passes it through the
 * processors in order, so init must finish first.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.automl.chunking.AutoTaggedChunk;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.annotator.AnnotatorFinder;
import com.dorsadex.nlp.uima.annotator.ie.WriteAutoTaggingChunkProcessor;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WriteAutoTaggingResultsTask extends BaseTask {
    /**
     * Used by the finder to pick annotators by the chunk type they declare they produce.
     */
    private static final Class<? extends Chunk> AUTO_TAGGED_CHUNK_CLASS = AutoTaggedChunk.class;
    private static final String PARAM_AUTO_TAGGING_FOLDER = "autoTaggingFolder";

    @Parameter("experimentConfigurationPath")
    private String experimentConfigurationPath;

    @Parameter("fields")
    private String fieldJson;

    @Parameter("annotatorTimeLimit")
    private Integer annotatorTimeLimit;

    @Parameter("numberOfAnnotatorTimeoutsToBan")
    private Integer numberOfAnnotatorTimeoutsToBan;

    @Parameter("resourcesDir")
    private String resourcesDir;

    @Parameter("autoMLDocumentParser")
    private AutoMLDocumentParser parser;

    /**
     * Despite the name, getTrainSetFileNames reads this path as a text file with one document path
     * per line.
     */
    @Parameter("trainingSetFolder")
    private String trainingSetFolder;

    /**
     * Passed to WriteAutoTaggingChunkProcessor as the place to write results.
     */
    @Parameter(PARAM_AUTO_TAGGING_FOLDER)
    private String resultOutputFolder;

    private DocumentParserConfigurationData parserConfigurationData;

    private AnnotatorFinder<Document> annotatorFinder;

    /**
     * The same list backs the finder and the SdkAnnotatorProcessor, so the checked annotator is
     * also the one that runs.
     */
    private List<Annotator<Document>> annotators;

    private DocumentDefinitionGenerator documentDefinitionGenerator;

    private List<AutoMLProcessor> autoMLProcessors;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        Map<String, Object> configuration = ModelConfigurationUtils.loadExperimentConfiguration(experimentConfigurationPath);
        annotators = ParameterSpaceUtil.wrapAsList(configuration.get("annotators"));
        annotatorFinder = new AnnotatorFinder<>(annotators);
        List<FieldInfo> fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldJson));
        // Every field code is marked gold; the HashSet drops duplicate codes.
        Set<String> fieldCodes = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields));
        parserConfigurationData = new DocumentParserConfigurationData.Builder()
                .fieldInfos(fields)
                .goldFields(fieldCodes)
                .build();
        documentDefinitionGenerator = new DocumentDefinitionGenerator();
        // Must be done before prepareDocumentDefinition is called in parseDocument.
        documentDefinitionGenerator.initialize();
        autoMLProcessors = initProcessors();
        // Each processor gets lifecycle init with an empty parameter map, in list order.
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));
    }

    public void execute() {
        List<Annotator<Document>> taggedAnnotators = annotatorFinder.findAnnotatorsByProducesAttribute(AUTO_TAGGED_CHUNK_CLASS);
        // With no auto-tagging annotator, nothing is parsed and nothing is written.
        if (taggedAnnotators.isEmpty()) {
            return;
        }
        // More than one match ends the task before any file is read.
        if (taggedAnnotators.size() > 1) {
            throw new UnsupportedOperationException("Configuration is supposed to have only 1 auto-tagging annotator per field");
        }

        try {
            List<Path> files = getTrainSetFileNames();
            // Files are handled one by one in list order, and the first failure stops all later
            // files.
            files.forEach(this::applyProcessors);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void applyProcessors(Path file) {
        try {
            Document document = parseDocument(file);
            // List order matters: the annotator processor runs before the chunk writer on the same
            // Document.
            autoMLProcessors.forEach(p -> p.process(document));
        } catch (SdkException e) {
            throw e;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Protected so that subclasses can change the processor chain; the writer comes after the
     * annotator processor.
     */
    protected List<AutoMLProcessor> initProcessors() {
        List<AutoMLProcessor> processors = new ArrayList<>();
        processors.add(createSdkAnnotatorProcessor());
        processors.add(new WriteAutoTaggingChunkProcessor(resultOutputFolder));
        return processors;
    }


    private List<Path> getTrainSetFileNames() throws IOException {
        Path input = Paths.get(trainingSetFolder);
        // Relative paths in the list resolve against the working directory.
        return Files.readAllLines(input).stream().map(fileName -> Paths.get(fileName)).collect(Collectors.toList());
    }

    private Document parseDocument(Path file) throws IOException {
        // The definition comes from the file, and the parser then fills the Document using the
        // field settings built in init.
        DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(file);
        return parser.process(documentDefinition, parserConfigurationData);
    }

    private AutoMLProcessor createSdkAnnotatorProcessor() {
        // Timeout and ban count pass straight from the task parameters, and interruptOnTimeout is
        // always true.
        return new SdkAnnotatorProcessor.Builder()
                .annotators(annotators)
                .resourcesDir(resourcesDir)
                .timeout(annotatorTimeLimit)
                .numOfTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                .interruptOnTimeout(true)
                .build();
    }

    /**
     * A fluent builder whose setters store values under the parameter names the task fields read.
     */
    public static class Descriptor extends TaskDescriptor<WriteAutoTaggingResultsTask> {

        public Descriptor() {
            super(WriteAutoTaggingResultsTask.class);
        }

        /**
         * Stores the value under "fields", which init reads as fieldJson.
         */
        public Descriptor field(String value) {
            return (Descriptor) parameter("fields", value);
        }

        public Descriptor experimentConfigurationPath(String value) {
            return (Descriptor) parameter("experimentConfigurationPath", value);
        }

        public Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
            return (Descriptor) parameter("annotatorTimeLimit", annotatorTimeLimit);
        }

        public Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            return (Descriptor) parameter("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
        }

        public Descriptor resourcesDir(String resourcesDir) {
            return (Descriptor) parameter("resourcesDir", resourcesDir);
        }

        public Descriptor parser(AutoMLDocumentParser parser) {
            return (Descriptor) parameter("autoMLDocumentParser", parser);
        }

        public Descriptor trainingSetFolder(String trainingSetFolder) {
            return (Descriptor) parameter("trainingSetFolder", trainingSetFolder);
        }

        /**
         * Stores the value under autoTaggingFolder, which becomes resultOutputFolder.
         */
        public Descriptor autoTaggingOutputFolder(String workEvalAutoTaggingDir) {
            return (Descriptor) parameter(PARAM_AUTO_TAGGING_FOLDER, workEvalAutoTaggingDir);
        }
    }
}
