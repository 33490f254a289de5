/*
 * Sets up the information-extraction training step that turns documents into feature files. init
 * reads the field definitions into parser configuration data that marks every field code as gold.
 * It may create a feature mapper, then builds the processors from the experiment configuration,
 * sends each an init lifecycle event, and prepares a document definition generator. The two
 * factory overrides build an annotator processor and a feature-extraction processor from entries
 * of that configuration map. The feature mapper is shared state: it is passed to the
 * feature-extraction processor and saved when the task finishes. The nested Descriptor records the
 * parameters that the @Parameter fields are filled from.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.annotator.TrainingIeFeatureExtractionProcessor;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.feature.adapter.ContinuousFeatureAdapter;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.ParameterResolver;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.pipeline.BaseFeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FeatureExtractionTask extends BaseFeatureExtractionTask {

    public static final String PARAM_FE_OUTPUT_FOLDER = "feOutputFolder";
    public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
    public static final String PARAM_WORKING_FOLDER = "workingFolder";
    public static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";
    public static final String PARAM_ELEMENT_FILTERS = "elementFilters";
    public static final String PARAM_LOG_FE_PERFORMANCE_STATISTICS = "logFePerformanceStatistics";
    public static final String PARAM_FEATURE_MAPPER = "autoMlFeatureMapper";
    public static final String PARAM_EXPLAIN_FEATURE_IMPORTANCE = "explainFeatureImportance";
    public static final String PARAM_AUTOML_CONFIG = "autoMlConfig";
    public static final String PARAM_FEATURE_ADAPTER = "featureAdapter";

    /**
     * Path of the experiment configuration that init loads into the map both factory methods read
     * their entries from.
     */
    @Parameter("experimentConfigurationPath")
    protected String experimentConfigurationPath;

    @Parameter(PARAM_FE_CONFIG_FOLDER)
    protected String feConfigFolder;

    @Parameter(PARAM_FILTERED_FEATURES_FILE)
    protected String filteredFeaturesFile;

    /**
     * JSON field definitions; init flattens their whole hierarchy and uses every code as a gold
     * field.
     */
    @Parameter("fields")
    protected String fieldsJson;

    @Parameter("resourcesDir")
    protected String resourcesDir;

    /**
     * Limit handed to the feature-extraction processor together with the timeout count below; the
     * annotator pair further down goes to the annotator processor instead.
     */
    @Parameter("featureExtractorTimeLimit")
    protected Integer featureExtractorTimeLimit;
    @Parameter("numberOfFeatureExtractorTimeoutsToBan")
    protected Integer numberOfFeatureExtractorTimeoutsToBan;

    @Parameter("annotatorTimeLimit")
    protected Integer annotatorTimeLimit;
    @Parameter("numberOfAnnotatorTimeoutsToBan")
    protected Integer numberOfAnnotatorTimeoutsToBan;

    @Parameter(PARAM_LOG_FE_PERFORMANCE_STATISTICS)
    protected boolean logFePerformanceStatistics;

    /**
     * Boxed, so an unset value reaches the processor builder as null rather than false.
     */
    @Parameter("compressFeatures")
    protected Boolean compressFeatures;

    @Parameter(PARAM_FE_OUTPUT_FOLDER)
    protected String feOutputFolder;

    @Parameter(PARAM_ELEMENT_FILTERS)
    protected List<ElementFilter<Element, Element>> elementFilters;

    @Parameter("submodelsResultsDir")
    protected String submodelsResultsDir;

    /**
     * Either supplied as a parameter or created in init when feature importance is requested;
     * whenever it is non-null at task finish it is saved.
     */
    @Parameter(PARAM_FEATURE_MAPPER)
    protected AutoMlFeatureMapper autoMlFeatureMapper;

    @Parameter(PARAM_EXPLAIN_FEATURE_IMPORTANCE)
    protected boolean explainFeatureImportance;

    /**
     * When set, this takes precedence over the "mlConfig" entry of the experiment configuration.
     */
    @Parameter(PARAM_AUTOML_CONFIG)
    protected IMlConfig autoMlConfig;

    /**
     * Passed with submodelsResultsDir to the document definition generator.
     */
    @Parameter("ensembleSubModelsIds")
    private Collection<String> ensembleSubModelsIds;

    @Parameter(PARAM_FEATURE_ADAPTER)
    private ContinuousFeatureAdapter featureAdapter;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        Map<String, Object> configuration = ModelConfigurationUtils.loadExperimentConfiguration(experimentConfigurationPath);

        // getAllChildren flattens nested fields into one list; the codes go into a HashSet, so a
        // code that appears twice counts once.
        List<FieldInfo> fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        Set<String> fieldCodes = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields));

        // Every known field code is declared a gold field, so the parser treats all configured
        // fields as labelled.
        this.parserConfigurationData = new DocumentParserConfigurationData.Builder()
                .fieldInfos(fields)
                .goldFields(fieldCodes)
                .build();

        // The mapper is created only if importance explanations are requested and none was
        // supplied; its directory comes from resolving
        // ComposerDefaultConfig.work_eval_perModel_dir against the init parameters.
        if( explainFeatureImportance && Objects.isNull(autoMlFeatureMapper)){
            String resolvedPath = (String) ParameterResolver.resolveParameter(ComposerDefaultConfig.work_eval_perModel_dir, params);
            autoMlFeatureMapper = new AutoMlFeatureMapper(resolvedPath);
        }

        autoMLProcessors = initProcessors(configuration);
        // Each built processor gets its init lifecycle event with an empty parameter map.
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));
        // The generator reads submodel results from submodelsResultsDir, limited to the listed
        // ensemble ids, and must be initialized before use.
        documentDefinitionGenerator = new DocumentDefinitionGenerator()
                .inputDir(submodelsResultsDir)
                .ensembleSubModelsIds(ensembleSubModelsIds);
        documentDefinitionGenerator.initialize();
    }

    @Override
    protected AutoMLProcessor createSdkAnnotatorProcessor(Map<String, Object> configuration) {
        // The "annotators" entry is wrapped as a list; interruptOnTimeout makes an annotator that
        // runs past annotatorTimeLimit be interrupted.
        return new SdkAnnotatorProcessor.Builder()
                .annotators(ParameterSpaceUtil.wrapAsList(configuration.get("annotators")))
                .resourcesDir(resourcesDir)
                .timeout(annotatorTimeLimit)
                .numOfTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                .interruptOnTimeout(true)
                .build();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AutoMLProcessor createFeatureExtractionProcessor(Map<String, Object> configuration) {
        // Search and focus element types default to Content and Token when the keys are absent;
        // the casts are unchecked, so only a non-Class value fails here, with ClassCastException.
        Class<? extends Element> searchClass = (Class<? extends Element>) configuration.getOrDefault("searchTClass", Content.class);
        Class<? extends Element> focusClass = (Class<? extends Element>) configuration.getOrDefault("focusTClass", Token.class);

        // If neither autoMlConfig nor the "mlConfig" entry is set, mlConfig is null and the
        // getFeatureDataWriter call below throws NullPointerException.
        IMlConfig mlConfig = autoMlConfig != null ? autoMlConfig : (IMlConfig) configuration.get("mlConfig");
        List<FeatureExtractor<?>> featureExtractors = ParameterSpaceUtil.wrapAsList(configuration.get("FE"));

         // Maps each extractor to the id from ComponentRegisterUtils.generateId; the merge
         // function keeps the first id when two list entries are equal, where plain toMap would
         // throw IllegalStateException on the duplicate key.
         Map<FeatureExtractor<?>, String>  featureExtractorHashMapping = featureExtractors.stream()
                .collect(Collectors.toMap(Function.identity(), ComponentRegisterUtils::generateId,
                        (existing, replacement) -> existing));

        // Raw Class casts let the wildcard types fit the builder's generic parameters, with Chunk
        // as the label type. Missing configuration entries fall back to a window of -1, an empty
        // JSON array of NER candidates, false for the three flags and
        // AutoMLExpandableBiesoChunking for chunking.
        return new TrainingIeFeatureExtractionProcessor.Builder((Class) searchClass, (Class) focusClass, Chunk.class)
                .autoMlFeatureMapper(autoMlFeatureMapper)
                .featureAdapter(featureAdapter)
                .featureExtractorHashMapping(featureExtractorHashMapping)
                .elementFilters(elementFilters)
                .writerClass(mlConfig.getFeatureDataWriter())
                .feOutputFolder(feOutputFolder)
                .windowSizeAroundGoldAndNer((Integer) configuration.getOrDefault("windowSizeAroundGoldAndNer", -1))
                .nerCandidatesJson((String) configuration.getOrDefault("nerCandidates", "[]"))
                .removeDupValueTokens((Boolean) configuration.getOrDefault("removeDupValueTokens", false))
                .ignoreSameDocument((Boolean) configuration.getOrDefault("ignoreSameDocument", false))
                .skipPagesWithoutGolds((Boolean) configuration.getOrDefault("skipPagesWithoutGolds", false))
                .compressFeatures(compressFeatures)
                .filteredFeaturesFile(filteredFeaturesFile)
                .feTimeLimit(featureExtractorTimeLimit)
                .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .logFePerformanceStatistics(logFePerformanceStatistics)
                .featureExtractors(featureExtractors)
                .interruptOnTimeout(true)
                .chunkingClass((Class)
                        configuration.getOrDefault("chunkingClass", AutoMLExpandableBiesoChunking.class))
                .build();
    }

    @Override
    protected void taskFinish() {
        // Base finishing runs first; then the mapper, whether supplied or created in init, is
        // written out.
        super.taskFinish();
        if( autoMlFeatureMapper != null){
            autoMlFeatureMapper.save();
        }
    }

    public static class Descriptor<T extends FeatureExtractionTask> extends BaseFeatureExtractionTask.Descriptor<T> {

        public Descriptor(Class<T> clazz) {
            super(clazz);
        }

        public Descriptor() {
            // Unchecked cast so the no-argument form can serve the generic descriptor type.
            super((Class<T>) FeatureExtractionTask.class);
        }

        public FeatureExtractionTask.Descriptor experimentConfigurationPath(String value) {
            return (FeatureExtractionTask.Descriptor) parameter("experimentConfigurationPath", value);
        }

        public FeatureExtractionTask.Descriptor feConfigFolder(String value) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_FE_CONFIG_FOLDER, value);
        }

        public FeatureExtractionTask.Descriptor filteredFeaturesFile(String value) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_FILTERED_FEATURES_FILE, value);
        }

        public FeatureExtractionTask.Descriptor feOutputFolder(String value) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_FE_OUTPUT_FOLDER, value);
        }

        /**
         * Sets the JSON parsed by init into the field list.
         */
        public FeatureExtractionTask.Descriptor field(String value) {
            return (FeatureExtractionTask.Descriptor) parameter("fields", value);
        }

        public FeatureExtractionTask.Descriptor resourcesDir(String resourcesDir) {
            return (FeatureExtractionTask.Descriptor) parameter("resourcesDir", resourcesDir);
        }

        public FeatureExtractionTask.Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
            return (FeatureExtractionTask.Descriptor) parameter("featureExtractorTimeLimit", featureExtractorTimeLimit);
        }

        public FeatureExtractionTask.Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
            return (FeatureExtractionTask.Descriptor) parameter("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
        }

        public FeatureExtractionTask.Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
            return (FeatureExtractionTask.Descriptor) parameter("annotatorTimeLimit", annotatorTimeLimit);
        }

        public FeatureExtractionTask.Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            return (FeatureExtractionTask.Descriptor) parameter("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
        }

        public FeatureExtractionTask.Descriptor logFePerformanceStatistics(boolean logFePerformanceStatistics) {
            // Stored as a string, unlike the other setters, which store the value object itself.
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_LOG_FE_PERFORMANCE_STATISTICS, String.valueOf(logFePerformanceStatistics));
        }

        public FeatureExtractionTask.Descriptor compressFeatures(Boolean value) {
            return (FeatureExtractionTask.Descriptor) parameter("compressFeatures", value);
        }

        public FeatureExtractionTask.Descriptor submodelsResultsDir(String value) {
            return (FeatureExtractionTask.Descriptor) parameter("submodelsResultsDir", value);
        }

        public FeatureExtractionTask.Descriptor elementFilters(List<ElementFilter<Element, Element>> value) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_ELEMENT_FILTERS, value);
        }

        public FeatureExtractionTask.Descriptor autoMlFeatureMapper(AutoMlFeatureMapper value) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_FEATURE_MAPPER, value);
        }

        /**
         * Turning this on without also supplying a mapper makes init create one.
         */
        public FeatureExtractionTask.Descriptor explainFeatureImportance(Boolean explainFeatureImportance) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_EXPLAIN_FEATURE_IMPORTANCE, explainFeatureImportance);
        }

        public FeatureExtractionTask.Descriptor featureAdapter(ContinuousFeatureAdapter adapter) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_FEATURE_ADAPTER, adapter);
        }

        public FeatureExtractionTask.Descriptor autoMlConfig(IMlConfig value) {
            return (FeatureExtractionTask.Descriptor) parameter(PARAM_AUTOML_CONFIG, value);
        }
    }

}
