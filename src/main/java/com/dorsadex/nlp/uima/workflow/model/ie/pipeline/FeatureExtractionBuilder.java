/*
 * Builds a UIMA feature-extraction pipeline from a flat parameter map and an experiment
 * configuration. buildPipeline takes feature extractors from the configuration's "FE" entry and
 * serializes them into the extractor config folder. It then chains a collection reader over the
 * training-set folder, a document parser, an SDK annotator adapter, the feature-extraction
 * annotator and any post annotators. Several methods each parse the "mode" parameter into a
 * PipelineType. In TRAINING the feature annotator gets train settings and a metadata writer may be
 * added, while in PRODUCTION output repositories are stripped of their training-mode directory.
 * The nested Descriptor is a fluent builder that records these parameters as strings under the
 * same keys.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.nlp.uima.annotator.NonSequenceBasedFeatureExtractionAnnotator;
import com.dorsadex.nlp.uima.annotator.adapter.SdkAnnotatorAdapter;
import com.dorsadex.nlp.uima.api.component.ConfiguredPipelineStep;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.docparser.WorkflowConfiguration;
import com.dorsadex.nlp.uima.external.OutputRepository;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryProvider;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.pipeline.util.PipelineUtils;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataWriteAnnotator;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.ExternalResourceFactory;
import org.apache.uima.resource.ConfigurableDataResourceSpecifier;
import org.apache.uima.resource.ExternalResourceDescription;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;
import org.apache.uima.resource.metadata.ResourceManagerConfiguration;
import org.apache.uima.resource.metadata.ResourceMetaData;
import org.apache.uima.util.InvalidXMLException;
import org.cleartk.ml.chunking.BiesoChunking;
import org.cleartk.token.type.Token;

/**
 * Builds pipeline for feature extraction.
 *
 * @see ModelConfigurationUtils
 * <p>
 * Different workflow settings may be built via model configuration (experiment configuration).
 * <p>
 * Pipeline:
 * - DocumentParser - fills CAS object with necessary annotation
 * - SdkAnnotatorAdapter - runs configured SDK annotators
 * - FeatureExtractionAnnotator - extracts features form each CAS document
 * - optional post annotators
 * - MetaData-write - writes meta data (training mode only)
 */
public class FeatureExtractionBuilder implements IPipelineBuilder {

    /**
     * Keys into the parameter map that buildPipeline receives. Descriptor setters store values
     * under these same keys, so a setter and the method that reads its key must use the same
     * constant.
     */
    public static final String PARAM_TRAINING_SET_FOLDER = "trainingSetFolder";
    public static final String PARAM_FE_OUTPUT_FOLDER = "feOutputFolder";
    public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
    /**
     * The key text is "feRegistryFolder", which is also the parameter name the feature annotator
     * receives.
     */
    public static final String PARAM_FE_REGISTRY_PATH = "feRegistryFolder";
    public static final String PARAM_META_DATA_FOLDER = "metaDataFolder";
    public static final String PARAM_WORKING_FOLDER = "workingFolder";
    public static final String PARAM_FIELDS = "fields";
    public static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";
    /**
     * Used as a map key and as an annotator parameter name in the same way as the PARAM_
     * constants, despite the missing prefix.
     */
    public static final String SUB_MODEL_NAME = "subModelName";
    public static final String PARAM_KEEP_ONLY_ANSWERS = "keepOnlyAnswers";
    /**
     * Its value must equal a PipelineType constant name exactly, because every reader applies
     * PipelineType.valueOf. A missing value makes valueOf throw NullPointerException, and an
     * unknown name throws IllegalArgumentException.
     */
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    public static final String PARAM_EGID = "egid";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";
    public static final String PARAM_LOG_FE_PERFORMANCE_STATISTICS = "logFePerformanceStatistics";

    /**
     * Extractors are serialized into the config folder first. Only after that are the components
     * described that receive that same folder path, as featureExtractorsFolder and as the base of
     * parameters.json. Components are added in processing order: parser, SDK adapter, feature
     * annotator, then post annotators.
     */
    @Override
    public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
        String trainingSetFolder = (String) params.get(PARAM_TRAINING_SET_FOLDER);

        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

        String extractorsConfigFolder = (String) params.get(PARAM_FE_CONFIG_FOLDER);
        // The "FE" entry is passed through ParameterSpaceUtil.wrapAsList so that the loop below
        // can iterate it as a list.
        List<Object> featureExtractorsObj = ParameterSpaceUtil.wrapAsList(configuration.get("FE"));
        List<FeatureExtractor> featureExtractors = new ArrayList<>();
        // FeatureExtractor instances are kept as they are, and BaseFeatureExtractor instances are
        // wrapped in FeatureExtractorAdapter. Any other entry is dropped without error. Because
        // the FeatureExtractor check comes first, an object of both types is never wrapped.
        featureExtractorsObj.forEach(f -> {
            if (f instanceof FeatureExtractor) {
                featureExtractors.add((FeatureExtractor) f);
            } else if (f instanceof BaseFeatureExtractor) {
                featureExtractors.add(new FeatureExtractorAdapter((BaseFeatureExtractor) f));
            }
        });
        // java.io.File rejects a null path, so a missing PARAM_FE_CONFIG_FOLDER fails here with
        // NullPointerException before any component is built.
        saveFeatureExtractors(extractorsConfigFolder, featureExtractors);

        CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("FeatureExtraction");
        // Documents are always read from the training-set folder key, whatever the mode.
        pipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory(trainingSetFolder, -1));

        pipeline.addComponent("Document Parser", getDocParserDescription(params, configuration));
        // This overload takes a DescriptionBuilder rather than a finished description, and it is
        // given no display name.
        pipeline.addComponent(getSdkAnnotatorAdapter(params));
        pipeline.addComponent("FeatureExtractionAnnotator",
                getFeatureAnnotatorDescription(params, configuration));

        addPostAnnotators(pipeline, params, configuration);

        return pipeline;
    }

    /**
     * Gold tags come from the comma-separated keepOnlyAnswers when it is non-blank, otherwise from
     * every field code in the fields JSON. For example, "A,B" gives [A, B], but "A, B" gives [A, "
     * B"] because split does not trim. A null, empty or whitespace-only value falls back to the
     * fields JSON.
     */
    protected AnalysisEngineDescription getDocParserDescription(Map<String, Object> params, Map<String, Object> configuration) throws Exception {
        WorkflowConfiguration builder = ModelConfigurationUtils.getDocumentParserBuilder(configuration);

        String fieldsJson = (String) params.get(PARAM_FIELDS);
        String keepOnlyAnswers = (String) params.get(PARAM_KEEP_ONLY_ANSWERS);

        List<String> tags = StringUtils.isBlank(keepOnlyAnswers)
                ? FieldInfoUtils.getAllFieldCodes(FieldInfoJsonUtils.fromJson(fieldsJson))
                : Arrays.asList(keepOnlyAnswers.split(","));
        builder.setGoldTags(tags);

        // The IE parser is only a default: a parser already chosen by the experiment configuration
        // is kept.
        if (builder.getDocParser() == null) {
            builder.setDocumentParser(DocumentParsers.getIeParser());
        }

        // The parser description depends on mode, so the same configuration can yield different
        // parsers for training and production.
        PipelineType mode = PipelineType.valueOf((String) params.get(FeatureExtractionBuilder.PARAM_MODE));

        return builder.getParserDescription(mode);
    }

    /**
     * Configured post annotators run first, and the metadata writer, when added, comes last. The
     * configured steps are copied into a new ArrayList, so the add below never changes the list
     * held by the experiment configuration.
     */
    protected void addPostAnnotators(CustomWorkflowPipeline pipeline, Map<String, Object> params, Map<String, Object> experimentParams) throws ResourceInitializationException {
        PipelineType mode = PipelineType.valueOf((String) params.get(PARAM_MODE));
        List<PipelineStep> pipelineSteps = new ArrayList<>(ParameterSpaceUtil.wrapAsList(experimentParams.get("postAnnotators")));

        // The metadata writer needs both TRAINING mode and a non-null metadata folder. In any
        // other case it is silently left out.
        if (mode == PipelineType.TRAINING) {
            String metaDataFolder = (String) params.get(PARAM_META_DATA_FOLDER);
            if (metaDataFolder != null) {
                pipelineSteps.add(
                        new ConfiguredPipelineStep(
                                "Meta Data Output",
                                MetaDataWriteAnnotator.getDescription(
                                        metaDataFolder,
                                        (String) params.get("paramMetaDataHandlers")),
                                new PipelineType[0]));
            }
        }

        addAnnotators(pipeline, params, pipelineSteps);
    }

    /**
     * The parameter file path is always feConfigFolder/parameters.json. A missing folder parameter
     * throws NullPointerException from toString. Timeout values that getAsInteger cannot supply
     * become null in the builder. interruptOnTimeout is true only in TRAINING mode.
     */
    protected DescriptionBuilder getSdkAnnotatorAdapter(Map<String, Object> params) {
        String parameterFile = Paths.get(params.get(PARAM_FE_CONFIG_FOLDER).toString()).resolve("parameters.json").toString();
        return SdkAnnotatorAdapter.builder("SdkAnnotatorAdapterAnnotator")
                .processorsType(AnnotatorProcessingType.IE)
                .fieldsJson((String) params.get(PARAM_FIELDS))
                .configurationFilePath(parameterFile)
                .resourcesDir((String) params.get(PARAM_RESOURCES_DIR))
                .timeout(ParameterConvertionUtils.getAsInteger(params.get("annotatorTimeLimit")).orElse(null))
                .numTimeoutsToBan(ParameterConvertionUtils.getAsInteger(params.get("numberOfAnnotatorTimeoutsToBan")).orElse(null))
                .interruptOnTimeout(PipelineType.TRAINING == PipelineType.valueOf((String) params.get(PARAM_MODE)));
    }

    /**
     * Every mode ends in PipelineUtils.addPipelineSteps. In PRODUCTION only, each step's external
     * resources are scanned first. For a step whose description is built from an empty map, a
     * ConfigurableDataResourceSpecifier with a "repository" parameter is deserialized. If it is an
     * OutputRepository, its training-mode directory is cleared and the JSON is written back into
     * the same settings.
     */
    private void addAnnotators(CustomWorkflowPipeline pipeline,
                               Map<String, Object> params,
                               List<PipelineStep> pipelineSteps) throws ResourceInitializationException {
        PipelineType mode = PipelineType.valueOf((String) params.get(PARAM_MODE));

        if (mode == PipelineType.PRODUCTION) {
            // In production, output repositories must not write to the training mode directory
            for (PipelineStep pipelineStep : pipelineSteps) {
                ResourceManagerConfiguration resourceManagerConfiguration = pipelineStep.getDescription(new HashMap<>()).getResourceManagerConfiguration();
                if (resourceManagerConfiguration != null) {
                    for (ExternalResourceDescription resource : resourceManagerConfiguration.getExternalResources()) {
                        ResourceSpecifier resourceSpecifier = resource.getResourceSpecifier();
                        if (resourceSpecifier instanceof ConfigurableDataResourceSpecifier) {
                            ResourceMetaData metaData = ((ConfigurableDataResourceSpecifier) resourceSpecifier).getMetaData();
                            ConfigurationParameterSettings settings = metaData.getConfigurationParameterSettings();
                            // The repository is kept as a JSON string parameter, so it has to be
                            // deserialized, changed and serialized again rather than edited in
                            // place.
                            Object repositoryJson = settings.getParameterValue("repository");
                            if (repositoryJson != null) {
                                try {
                                    Object repository = JsonSerializationUtil.readObjectFromString((String) repositoryJson);
                                    // Deserialized objects that are not OutputRepository instances
                                    // are left as they were.
                                    if (repository instanceof OutputRepository) {
                                        ((OutputRepository) repository).setTrainingModeDir(null);
                                        settings.setParameterValue("repository", JsonSerializationUtil.writeObjectToString(repository));
                                    }
                                } catch (IOException e) {
                                    // Serialization failures become
                                    // ResourceInitializationException, matching the exception this
                                    // method declares.
                                    throw new ResourceInitializationException(e);
                                }
                            }
                        }
                    }
                }

            }
        }
        PipelineUtils.addPipelineSteps(pipeline, pipelineSteps, mode);
    }

    /**
     * Builds the uimaFIT argument list as alternating name/value pairs. Each name must be followed
     * immediately by its value, or every later pair shifts out of place. Mode picks the leading
     * pairs, and the shared pairs, optional timeouts and logging flag are appended after them. The
     * finished description then gets the dictionary resource from initResources.
     */
    protected AnalysisEngineDescription getFeatureAnnotatorDescription(Map<String, Object> params, Map<String, Object> configuration) throws org.apache.uima.resource.ResourceInitializationException {
        IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
        PipelineType mode = PipelineType.valueOf((String) params.get(PARAM_MODE));
        // When minFeaturesFrequency is absent or not convertible, 10 is used.
        int minFrequencies = ParameterConvertionUtils.getAsInteger(params.get("minFeaturesFrequency")).orElse(10);
        String featuresFolder = (String) params.get(PARAM_FE_OUTPUT_FOLDER);
        String feComponentRegistry = (String) params.get(PARAM_FE_REGISTRY_PATH);
        String filteredFeaturesFile = (String) params.get(PARAM_FILTERED_FEATURES_FILE);
        String subModelName = (String) params.get(SUB_MODEL_NAME);
        String modelFolder = (String) params.get(PARAM_MODEL_FOLDER);
        String configFolder = (String) params.get(PARAM_FE_CONFIG_FOLDER);
        String checkerModelFolder = (String) params.get("checkerModelFolder");

        // The casts require the configuration to hold Class objects and boxed Boolean/Integer
        // values. A key present with another type fails with ClassCastException. Defaults apply
        // only when the key is absent.
        Class chunkingClass = (Class) configuration.getOrDefault("chunkingClass", BiesoChunking.class);
        Class focusClass = (Class) configuration.getOrDefault("focusTClass", Token.class);
        Class searchClass = (Class) configuration.getOrDefault("searchTClass", CellAnnotation.class);
        boolean removeDupValues = (boolean) configuration.getOrDefault("removeDupValueTokens", false);
        boolean ignoreSameDocument = (boolean) configuration.getOrDefault("ignoreSameDocument", false);
        int windowSize = (int) configuration.getOrDefault("windowSizeAroundGoldAndNer", -1);
        String nerCandidates = (String) configuration.getOrDefault("nerCandidates", "[]");
        boolean compressFeatures = ParameterConvertionUtils.getAsBoolean(params.get("compressFeatures"), Boolean.FALSE);
        // The "hpoId" value is combined through ProcessVariableUtil.join into the key looked up
        // for applyCheckerModelOnExecution below.
        String field = (String) params.get("hpoId");

        List<Object> configurationData;

        // TRAINING supplies the output directory and data writer, and every other mode supplies
        // the classifier jar path. Both branches set isTraining and featureExtractorsFolder.
        if (mode == PipelineType.TRAINING) {
            configurationData = getTrainConfigurationData(mlConfig, featuresFolder, configFolder);
        } else {
            configurationData = getClassifyConfigurationData(configFolder, modelFolder);
        }

        // The list returned by either helper is a mutable ArrayList, which these appends rely on.
        configurationData.add("chunkingClass");
        configurationData.add(chunkingClass);
        configurationData.add("focusTClass");
        configurationData.add(focusClass);
        configurationData.add("searchTClass");
        configurationData.add(searchClass);
        configurationData.add("sequenceOfOutcomeProcessorClassName");
        configurationData.add(params.get("sequenceOfOutcomeProcessorClassName"));
        configurationData.add("needToNormalizeScores");
        configurationData.add(mlConfig.isNormalizeScore());
        configurationData.add("removeDupValueTokens");
        configurationData.add(removeDupValues);
        configurationData.add("ignoreSameDocument");
        configurationData.add(ignoreSameDocument);
        configurationData.add("keepOnlyHighestScoredChunks");
        configurationData.add(mlConfig.isSingleValueBased());
        configurationData.add("feInitParams");
        // All string-valued parameters are forwarded to the annotator as one JSON object.
        configurationData.add(GsonUtils.GSON.toJson(getFeInitParams(params)));
        configurationData.add("feConfigFolder");
        configurationData.add(configFolder);
        configurationData.add("feRegistryFolder");
        configurationData.add(feComponentRegistry);
        configurationData.add("filteredFeaturesFile");
        configurationData.add(filteredFeaturesFile);
        configurationData.add("subModelName");
        configurationData.add(subModelName);
        configurationData.add("skipPagesWithoutGolds");
        // Passed through without a cast, so whatever type the configuration holds reaches the
        // annotator unchanged.
        configurationData.add(configuration.getOrDefault("skipPagesWithoutGolds", Boolean.FALSE));
        configurationData.add("windowSizeAroundGoldAndNer");
        configurationData.add(windowSize);
        configurationData.add("nerCandidates");
        configurationData.add(nerCandidates);
        configurationData.add("compressFeatures");
        configurationData.add(compressFeatures);
        configurationData.add("checkerModelFolder");
        configurationData.add(checkerModelFolder);
        configurationData.add("applyCheckerModelOnExecution");
        // When the joined process variable is absent, Boolean.FALSE is used.
        configurationData.add(params.getOrDefault(ProcessVariableUtil.join(field, "checkerModelSuccess"), Boolean.FALSE));
        configurationData.add("minFeaturesFrequency");
        configurationData.add(minFrequencies);

        // The two timeout pairs are appended only when a value converts to an integer. Otherwise
        // the parameter name is left out of the description entirely rather than set to null.
        Optional<Integer> feTimeLimit = ParameterConvertionUtils.getAsInteger(params.get("featureExtractorTimeLimit"));
        if(feTimeLimit.isPresent()){
            configurationData.add("featureExtractorTimeLimit");
            configurationData.add(feTimeLimit.get());
        }

        Optional<Integer> feNumTimeoutToBan = ParameterConvertionUtils.getAsInteger(params.get("numberOfFeatureExtractorTimeoutsToBan"));
        if(feNumTimeoutToBan.isPresent()){
            configurationData.add("numberOfFeatureExtractorTimeoutsToBan");
            configurationData.add(feNumTimeoutToBan.get());
        }

        configurationData.add("logFePerformanceStatistics");
        configurationData.add(ParameterConvertionUtils.getAsBoolean(params.get(PARAM_LOG_FE_PERFORMANCE_STATISTICS), false));

        // The annotator class comes from the overridable getFeAnnotatorClass, so subclasses can
        // swap the implementation while keeping this parameter list.
        AnalysisEngineDescription featureAnnotationDescription = AnalysisEngineFactory.
                createEngineDescription(getFeAnnotatorClass(mlConfig, configuration), configurationData.toArray(new Object[configurationData.size()]));

        initResources(params, featureAnnotationDescription);

        return featureAnnotationDescription;
    }

    /**
     * Returns the configuration's "featureExtractorAnnotatorClass", or
     * NonSequenceBasedFeatureExtractionAnnotator when that key is absent. The unchecked cast means
     * a wrong value type fails only where the class is used.
     */
    protected Class<? extends AnalysisComponent> getFeAnnotatorClass(IMlConfig mlConfig, Map<String, Object> configuration) {
        return (Class<? extends AnalysisComponent>) configuration.getOrDefault("featureExtractorAnnotatorClass", NonSequenceBasedFeatureExtractionAnnotator.class);
    }

    /**
     * Keeps only entries whose value is a String, and instanceof also drops nulls. For example,
     * {mode: "TRAINING", limit: 5} becomes {mode: "TRAINING"}. Keys are unique in the source map,
     * so toMap never meets a duplicate key.
     */
    private Map<String, String> getFeInitParams(Map<String, Object> params) {
        return params.entrySet().stream()
                .filter(e -> e.getValue() instanceof String)
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
    }

    /**
     * Binds a MultiDictionaryProvider, read from the file system at multiDicPath, under the
     * "multiDictionaryProvider" key. When multiDicPath is null, nothing is bound. An
     * InvalidXMLException from binding is rethrown as ResourceInitializationException.
     */
    private void initResources(Map<String, Object> params, AnalysisEngineDescription featureAnnotationDescription) throws ResourceInitializationException {
        String dictionaryPath = (String) params.get("multiDicPath");
        try {
            if (dictionaryPath != null) {
                ExternalResourceFactory.createDependencyAndBind(
                        featureAnnotationDescription,
                        "multiDictionaryProvider",
                        MultiDictionaryProvider.class,
                        "",
                        "dictionaryLocation",
                        dictionaryPath,
                        "dictionarySource",
                        MultiDictionaryProvider.DictionarySource.FILE_SYSTEM.toString()
                );
            }
        } catch (InvalidXMLException e) {
            throw new ResourceInitializationException(e);
        }
    }

    /**
     * The jar path is plain concatenation, so modelFolder must end with a separator: "/m/" gives
     * "/m/model.jar", while "/m" gives "/mmodel.jar".
     */
    private List<Object> getClassifyConfigurationData(String extractorsConfigFolder, String modelFolder) {
        List<Object> configuration = new ArrayList<>();
        configuration.add("isTraining");
        configuration.add(false);
        configuration.add("classifierJarPath");
        configuration.add(modelFolder + "model.jar");
        configuration.add("featureExtractorsFolder");
        configuration.add(extractorsConfigFolder);

        return configuration;
    }

    /**
     * Feature output goes to featuresFolder, written by the data writer that mlConfig names.
     */
    private List<Object> getTrainConfigurationData(IMlConfig mlConfig, String featuresFolder, String extractorsConfigFolder) {
        List<Object> configuration = new ArrayList<>();
        configuration.add("isTraining");
        configuration.add(true);
        configuration.add("outputDirectory");
        configuration.add(featuresFolder);
        configuration.add("dataWriterClassName");
        configuration.add(mlConfig.getFeatureDataWriter());
        configuration.add("featureExtractorsFolder");
        configuration.add(extractorsConfigFolder);

        return configuration;
    }

    /**
     * Writes the extractors into the folder that the feature annotator later receives as
     * featureExtractorsFolder.
     */
    private void saveFeatureExtractors(String extractorsFolderPath, List<FeatureExtractor> featureExtractors) throws java.io.IOException {
        File extractorsFolder = new File(extractorsFolderPath);
        ExtractorsUtil.serializeFeatureExtractors(extractorsFolder, featureExtractors);
    }

    /**
     * Fluent builder for this pipeline's parameters. Every value is recorded as a string under the
     * keys that buildPipeline and its helpers read, and each setter returns the Descriptor so
     * calls can be chained.
     */
    public static class Descriptor extends PipelineDescriptor<FeatureExtractionBuilder> {

        public Descriptor() {
            super(null);
        }

        public Descriptor(String name) {
            super(FeatureExtractionBuilder.class, name);
        }

        /**
         * Allows a subclass of FeatureExtractionBuilder to be described, with the class narrowed
         * by an unchecked cast.
         */
        public Descriptor(Class<? extends FeatureExtractionBuilder> pipelineClass, String name) {
            super((Class<FeatureExtractionBuilder>) pipelineClass, name);
        }

        /**
         * Narrows the return type to Descriptor so chained calls can reach the named setters
         * below.
         */
        @Override
        public Descriptor addParam(String name, String value) {
            return (Descriptor) super.addParam(name, value);
        }

        /**
         * A null Integer adds no entry at all, so the reader sees the key as absent and falls back
         * to its default. A value of 30 is stored as "30".
         */
        public Descriptor addParam(String name, Integer value) {
            if (value == null) {
                return this;
            }
            return addParam(name, value.toString());
        }

        /**
         * Stored as "true" or "false" and read back through ParameterConvertionUtils.getAsBoolean
         * with a default of false.
         */
        public Descriptor compressFeatures(boolean value) {
            return addParam("compressFeatures", String.valueOf(value));
        }

        public Descriptor experimentId(String value) {
            return addParam("experimentId", value);
        }

        /**
         * Stored under "checkerModelFolder", the key that getFeatureAnnotatorDescription reads.
         */
        public Descriptor checkerModelDir(String value) {
            return addParam("checkerModelFolder", value);
        }

        public Descriptor trainingSetFolder(String value) {
            return addParam(PARAM_TRAINING_SET_FOLDER, value);
        }

        public Descriptor feConfigFolder(String value) {
            return addParam(PARAM_FE_CONFIG_FOLDER, value);
        }

        public Descriptor filteredFeaturesFile(String value) {
            return addParam(PARAM_FILTERED_FEATURES_FILE, value);
        }

        public Descriptor feOutputFolder(String value) {
            return addParam(PARAM_FE_OUTPUT_FOLDER, value);
        }

        public Descriptor metaDataFolder(String value) {
            return addParam(PARAM_META_DATA_FOLDER, value);
        }

        public Descriptor fields(String value) {
            return addParam(PARAM_FIELDS, value);
        }

        /**
         * The value must be a PipelineType constant name, because each reader applies
         * PipelineType.valueOf to it.
         */
        public Descriptor mode(String value) {
            return addParam(PARAM_MODE, value);
        }

        public Descriptor sequenceOfOutcomeProcessorClassName(String value) {
            return addParam("sequenceOfOutcomeProcessorClassName", value);
        }

        public Descriptor languageModelFolder(String value) {
            return addParam("languageModelFolder", value);
        }

        /**
         * Stored under "paramMetaDataHandlers", which addPostAnnotators passes to the metadata
         * writer in TRAINING mode.
         */
        public Descriptor metaDataHandlers(String value) {
            return addParam("paramMetaDataHandlers", value);
        }

        /**
         * When set, initResources binds the dictionary provider to the feature annotator.
         */
        public Descriptor multiDicPath(String value) {
            return addParam("multiDicPath", value);
        }

        public Descriptor resourcesDir(String resourcesDir) {
            return addParam(PARAM_RESOURCES_DIR, resourcesDir);
        }

        /**
         * Uses the Integer overload, so null leaves the parameter out of the annotator's argument
         * list.
         */
        public Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
            return addParam("featureExtractorTimeLimit", featureExtractorTimeLimit);
        }

        public Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
            return addParam("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
        }

        /**
         * Read by getSdkAnnotatorAdapter as the adapter timeout, and null there when unset.
         */
        public Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
            return addParam("annotatorTimeLimit", annotatorTimeLimit);
        }

        public Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            return addParam("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
        }

        /**
         * Stored as a string, and read back with a default of false when the key is missing.
         */
        public Descriptor logFePerformanceStatistics(boolean logFePerformanceStatistics) {
            return addParam(FeatureExtractionBuilder.PARAM_LOG_FE_PERFORMANCE_STATISTICS, String.valueOf(logFePerformanceStatistics));
        }

    }
}
