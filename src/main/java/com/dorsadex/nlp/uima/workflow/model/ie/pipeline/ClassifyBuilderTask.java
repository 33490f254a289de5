/*
 * Runs a trained classification model over a list of feature files and writes out the results. It
 * does this by building an ordered chain of processors in init and pushing each parsed document
 * through that chain in execute. init keeps only the field named by fieldName from the fields
 * JSON, derives the parser and ML settings from the parameters, then creates the processors and
 * fires their init hooks. execute turns each listed feature file back into its source document,
 * parses it and runs it through every processor in list order. init must run before execute,
 * because execute relies on the processor list, the parser configuration and the document
 * definition generator that init sets up.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.annotator.ChunkingProcessor;
import com.dorsadex.nlp.uima.annotator.ie.WriteOutcomeScoresProcessor;
import com.dorsadex.nlp.uima.annotator.ie.result.BaseWriteResultsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.result.KeepOnlyHighestScoredModelResultChunksProcessor;
import com.dorsadex.nlp.uima.annotator.ie.result.PositionBasedWriteResultsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.result.ValueBasedWriteResultsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceProcessProcessor;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.task.meta.ModelResultChunkMetaDataWriteProcessor;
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
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ClassifyBuilderTask extends BaseTask {

    public static final String PARAM_EXPERIMENT_ID = "classifyDetailedResults";
    public static final String PARAM_AUTO_ML_DOCUMENT_PARSER = "autoMLDocumentParser";
    public static final String PARAM_FIELDS_JSON = "fields";
    private static final String PARAM_FEATURES_FOLDER = "featuresFolder";
    private static final String PARAM_MODEL_FOLDER = "modelFolder";
    private static final String PARAM_KEEP_ONLY_HIGHEST_SCORED = "keepOnlyHighestScored";
    private static final String PARAM_META_DATA_FOLDER = "metaDataFolder";
    private static final String PARAM_DETAILED_RESULTS = "detailedResults";
    private static final String PARAM_OUTCOMES_FOLDER = "outcomesFolder";
    private static final String PARAM_META_DATA_HANDLER = "paramMetaDataHandler";
    private static final String PARAM_FIELD_NAME = "fieldName";
    private static final String PARAM_FOLD_NAME = "foldName";
    private static final String PARAM_TRAINING_SET_FOLDER = "trainingSetFolder";
    private static final String PARAM_AUTO_TAGGING_FOLDER = "autoTaggingFolder";
    @Parameter(PARAM_FEATURES_FOLDER)
    private String featuresFolder;
    @Parameter(PARAM_MODEL_FOLDER)
    private String modelFolder;
    @Parameter(PARAM_KEEP_ONLY_HIGHEST_SCORED)
    private String keepOnlyHighestScored;
    @Parameter(PARAM_META_DATA_FOLDER)
    private String metaDataFolder;
    @Parameter(PARAM_DETAILED_RESULTS)
    private String detailedResults;
    @Parameter(PARAM_OUTCOMES_FOLDER)
    private String outcomesFolder;
    @Parameter(PARAM_META_DATA_HANDLER)
    private String metaDataHandler;
    @Parameter(PARAM_FIELD_NAME)
    private String fieldName;
    @Parameter(PARAM_FOLD_NAME)
    private String foldName;
    @Parameter(PARAM_AUTO_ML_DOCUMENT_PARSER)
    protected AutoMLDocumentParser parser;
    @Parameter(PARAM_FIELDS_JSON)
    private String fieldsJson;
    @Parameter(PARAM_TRAINING_SET_FOLDER)
    private String trainingSetFolder;
    /**
     * These three parameter keys are written as literals here and again in the Descriptor, so
     * renaming one means changing both places.
     */
    @Parameter("sequenceOfOutcomeProcessorClassName")
    private String sequenceOfOutcomeProcessorClassName;
    @Parameter("ensembleSubModelsIds")
    private Collection<String> ensembleSubModelsIds;
    @Parameter("submodelsResultsDir")
    private String submodelsResultsDir;
    @Parameter(PARAM_AUTO_TAGGING_FOLDER)
    private String autoTaggedChunksDir;

    /**
     * Built once in init and reused for every document in parseDocument.
     */
    private DocumentParserConfigurationData parserConfigurationData;
    private Map<String, Object> configuration;
    private IMlConfig mlConfig;
    /**
     * List order is processing order: each document passes through the processors in the order
     * initProcessors adds them.
     */
    private List<AutoMLProcessor> autoMLProcessors = new ArrayList<>();
    protected DocumentDefinitionGenerator documentDefinitionGenerator;

    /**
     * Keeps only the fields whose code equals fieldName, after getAllChildren flattens the tree.
     * If nothing matches, the parser is configured with empty field and gold lists. configuration
     * and mlConfig must be set before initProcessors, because the processor builders read both.
     */
    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        List<FieldInfo> fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson)).stream()
                .filter(field -> field.getCode().equals(fieldName))
                .collect(Collectors.toList());

        // The codes of the kept fields become the gold fields the parser works against.
        Set<String> fieldCodes = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields));
        parserConfigurationData = new DocumentParserConfigurationData.Builder().fieldInfos(fields).goldFields(fieldCodes).build();

        configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        mlConfig = ModelConfigurationUtils.getMlConfig(configuration);

        initProcessors();

        // Each processor's init hook is called with an empty map, only after the whole chain has
        // been built.
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));

        // parseDocument later uses this generator to turn raw content into DocumentDefinitions,
        // drawing on the submodel results found under submodelsResultsDir.
        documentDefinitionGenerator = new DocumentDefinitionGenerator().inputDir(submodelsResultsDir).ensembleSubModelsIds(ensembleSubModelsIds);

        documentDefinitionGenerator.initialize();
    }

    /**
     * Any failing document aborts the whole run. Checked exceptions are wrapped in SdkException,
     * while an SdkException thrown inside the loop passes through unchanged rather than being
     * wrapped twice.
     */
    public void execute() {
        try {
            // The path in featuresFolder names a file, not a directory: each of its lines is one
            // feature-file path. An empty file processes nothing, but the destroy hooks still run.
            final List<Path> featureFiles = Files.readAllLines(Paths.get(featuresFolder)).stream()
                    .map(line -> Paths.get(line))
                    .collect(Collectors.toList());
            featureFiles.forEach(featureFile -> {
                try {
                    final Document document = parseDocument(featureFile);

                    autoMLProcessors.forEach(processor -> {
                        processor.process(document);
                    });
                } catch (Exception e1) {
                    throw new SdkException(e1);
                }
            });
        } catch (SdkException e) {
            throw e;
        } catch (Exception e) {
            throw new SdkException(e);
        } finally {
            // Runs on success and on failure alike, so the processors are torn down once execute
            // ends.
            autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeDestroy(p));
        }

    }

    /**
     * The call order fixes the processing order. Classification comes first; the optional
     * highest-score filter sits before the result writer; the optional metadata processor runs
     * last.
     */
    private void initProcessors() {
        initClassifyProcessor();
        initSequenceProcessor();
        initWriteOutcomeProcessor();
        initChunkingProcessor();
        initOnlyHighestScoredProcessor();
        initWriteResultsProcessor();
        initMetaDataProcessor();
    }

    private void initClassifyProcessor() {
        // mlConfig decides which classify processor is returned for the model in modelFolder.
        final AutoMLProcessor classifyProcessor = mlConfig.getClassifyProcessor(modelFolder);
        autoMLProcessors.add(classifyProcessor);
    }

    private void initSequenceProcessor() {
        final SequenceProcessProcessor sequenceProcessor  = new SequenceProcessProcessor(sequenceOfOutcomeProcessorClassName);
        autoMLProcessors.add(sequenceProcessor);
    }

    private void initWriteOutcomeProcessor() {

        // The outcome-score writer is added only when outcomesFolder is set.
        if (outcomesFolder != null) {
            final WriteOutcomeScoresProcessor writeOutcomeProcessor = new WriteOutcomeScoresProcessor(outcomesFolder);
            autoMLProcessors.add(writeOutcomeProcessor);
        }
    }

    private void initChunkingProcessor() {
        // The configuration value must be a Class object, since any other type fails the cast.
        // Only its name is handed on, and null is passed when the key is absent.
        String chunkingClass = configuration.get("chunkingClass") != null
                ? ((Class) configuration.get("chunkingClass")).getName()
                : null;
        final ChunkingProcessor chunkingProcessor = new ChunkingProcessor(chunkingClass, foldName);
        autoMLProcessors.add(chunkingProcessor);
    }

    private void initOnlyHighestScoredProcessor() {
        // The value is read from the raw params map, with the ML config's single-value flag as the
        // default. For example, if the parameter is absent and isSingleValueBased is true, this
        // parses "true" and adds the filter; a parameter value of "yes" parses to false. A
        // non-String value fails the cast.
        final boolean keepOnlyHighest = Boolean.parseBoolean((String) params.getOrDefault(PARAM_KEEP_ONLY_HIGHEST_SCORED,
                String.valueOf(mlConfig.isSingleValueBased())));
        if (keepOnlyHighest) {
            final KeepOnlyHighestScoredModelResultChunksProcessor processor = new KeepOnlyHighestScoredModelResultChunksProcessor();
            autoMLProcessors.add(processor);
        }
    }

    private void initWriteResultsProcessor() {
        BaseWriteResultsProcessor.Builder builder;
        // Value-based evaluation also carries the case-sensitivity and punctuation settings. The
        // position-based builder gets only the common settings below.
        if (mlConfig.isValueBasedEvaluation()) {
            builder = new ValueBasedWriteResultsProcessor.Builder()
                    .isCaseSensitive(mlConfig.isCaseSensitive())
                    .isPuncCharPrefixSuffixIncluded(mlConfig.isPuncCharPrefixSuffixIncluded());
        } else {
            builder = new PositionBasedWriteResultsProcessor.Builder();
        }
        builder.outputFolder(detailedResults).fieldName(fieldName).foldName(foldName)
                .autoTaggedChunksFolder(autoTaggedChunksDir);
        autoMLProcessors.add(builder.build());
    }

    private void initMetaDataProcessor() {
        // A metadata processor is added only when metaDataFolder is set.
        if (metaDataFolder != null) {
            autoMLProcessors.add(resolveHandler(metaDataHandler));
        }
    }

    private AutoMLProcessor resolveHandler(String metaDataHandler) {
        // A non-blank handler string is deserialized as JSON into the processor itself, and
        // metaDataFolder is then not used. A deserialization failure is wrapped in SdkException
        // and aborts init.
        if (StringUtils.isNoneBlank(metaDataHandler)) {
            try {
                return (AutoMLProcessor) JsonSerializationUtil.readObjectFromString(metaDataHandler);
            } catch (Exception e) {
                throw new SdkException(e);
            }
        } else {
            return new ModelResultChunkMetaDataWriteProcessor(metaDataFolder);
        }
    }

    /**
     * For example, the path /feat/doc1.ext has the file name doc1.ext. restoreOriginalFileName
     * maps that name to the source document's name, which is then read from trainingSetFolder as
     * UTF-8. The content goes into a DocumentDefinition that the parser turns into a Document,
     * using the single-field configuration built in init.
     */
    private Document parseDocument(final Path featureFileName) throws IOException {
        final String docName = FeatureFileUtils.restoreOriginalFileName(FilenameUtils.getName(featureFileName.toString()));
        final Path docAbsolutePath = Paths.get(trainingSetFolder, docName);
        final String documentContent = new String(Files.readAllBytes(docAbsolutePath), StandardCharsets.UTF_8);

        DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(documentContent,
                featureFileName.toString(), docName);
        return parser.process(documentDefinition, parserConfigurationData);
    }

    public static class Descriptor extends TaskDescriptor<ClassifyBuilderTask> {

        public Descriptor() {
            super(ClassifyBuilderTask.class);
        }

        public Descriptor featuresFolder(String value) {
            return (Descriptor) parameter(PARAM_FEATURES_FOLDER, value);
        }

        public Descriptor modelFolder(String value) {
            return (Descriptor) parameter(PARAM_MODEL_FOLDER, value);
        }

        public Descriptor keepOnlyHighestScored(String value) {
            return (Descriptor) parameter(PARAM_KEEP_ONLY_HIGHEST_SCORED, value);
        }

        public Descriptor metaDataFolder(String value) {
            return (Descriptor) parameter(PARAM_META_DATA_FOLDER, value);
        }

        public Descriptor detailedResults(String value) {
            return (Descriptor) parameter(PARAM_DETAILED_RESULTS, value);
        }

        public Descriptor experimentId(String value) {
            return (Descriptor) parameter(PARAM_EXPERIMENT_ID, value);
        }

        public Descriptor outcomesFolder(String value) {
            return (Descriptor) parameter(PARAM_OUTCOMES_FOLDER, value);
        }

        public Descriptor metaDataHandler(String value) {
            return (Descriptor) parameter(PARAM_META_DATA_HANDLER, value);
        }

        public Descriptor fieldName(String value) {
            return (Descriptor) parameter(PARAM_FIELD_NAME, value);
        }

        public Descriptor foldName(String value) {
            return (Descriptor) parameter(PARAM_FOLD_NAME, value);
        }

        public Descriptor parser(AutoMLDocumentParser parser) {
            return (Descriptor) parameter(PARAM_AUTO_ML_DOCUMENT_PARSER, parser);
        }

        public Descriptor fields(String value) {
            return (Descriptor) parameter(PARAM_FIELDS_JSON, value);
        }

        public Descriptor trainingSet(String value) {
            return (Descriptor) parameter(PARAM_TRAINING_SET_FOLDER, value);
        }

        public Descriptor sequenceOfOutcomeProcessor(String value) {
            return (Descriptor) parameter("sequenceOfOutcomeProcessorClassName", value);
        }

        public Descriptor submodelsResultsDir(String value) {
            return (Descriptor) parameter("submodelsResultsDir", value);
        }

        public Descriptor autoTaggingChunksFolder(final String autoTaggedChunksDir) {
            return (Descriptor) parameter("autoTaggingFolder", autoTaggedChunksDir);
        }
    }
}
