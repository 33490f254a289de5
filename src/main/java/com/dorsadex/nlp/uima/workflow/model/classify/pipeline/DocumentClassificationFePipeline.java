/*
 * Assembles a training pipeline that reads a document set, parses it with the gold class as the
 * target tag, runs the configured annotators and then a feature-extraction engine that writes
 * features for the model. buildPipeline reads paths and limits from the caller's params map and
 * most other choices from the experiment configuration derived from it. The steps are added in a
 * fixed order: reader, document parser, annotator adapter, feature extractor, then any configured
 * post steps. Subclasses may swap the feature-extraction engine by overriding getFeAnnotatorClass,
 * and the nested Descriptor collects the string params that buildPipeline later reads.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.nlp.uima.annotator.adapter.SdkAnnotatorAdapter;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.docparser.WorkflowConfiguration;
import com.dorsadex.nlp.uima.pipeline.util.PipelineUtils;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.fit.factory.AnalysisEngineFactory;

/**
 * Builds pipeline that runs classification feature extractors
 */
public class DocumentClassificationFePipeline implements IPipelineBuilder {

  /**
   * Keys shared by buildPipeline and the Descriptor setters, so both sides must use the same
   * strings.
   */
  public static final String PARAM_TRAINING_SET = "smTrainingSet";
  public static final String PARAM_OUTPUT_DIR = "outputDir";
  public static final String PARAM_EXPERIMENT_ID = "experimentId";
  public static final String PARAM_GOLD_CLASS = "goldClass";

  /**
   * The registry and config folder keys are passed on unchanged to the feature-extraction engine
   * under these same names.
   */
  public static final String PARAM_RESOURCES_DIR = "resourcesDir";
  public static final String PARAM_FE_REGISTRY_PATH = "feRegistryFolder";
  public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";

  /**
   * Builds the pipeline from params; missing optional values fall back to defaults or are left out
   * rather than failing here.
   */
  @Override
  public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
    String trainingSet = (String) params.get(PARAM_TRAINING_SET);
    String languageModelFold = (String) params.get("languageModelFolder");
    String modelDir = (String) params.get(PARAM_OUTPUT_DIR);
    String feComponentRegistry = (String) params.get(PARAM_FE_REGISTRY_PATH);
    String configFolder = (String) params.get(PARAM_FE_CONFIG_FOLDER);
    boolean compressFeatures = ParameterConvertionUtils.getAsBoolean(params.get("compressFeatures"), Boolean.FALSE);
    // An absent or non-integer value yields an empty Optional, so the threshold becomes 10.
    int minFrequencies = ParameterConvertionUtils.getAsInteger(params.get("minFeaturesFrequency")).orElse(10);

    Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

    CustomWorkflowPipeline trainPipeline = new CustomWorkflowPipeline("Binary Classification FE Pipeline");

    // A missing key gives null, which fails the identity check and selects the plain directory
    // reader.
    Boolean skipMissed = (Boolean) configuration.get("skipMissedGoldColumnPipeline");
    String currentClass = (String) params.get(PARAM_GOLD_CLASS);
    if (Boolean.TRUE == skipMissed) {
      trainPipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectoryWithGoldColumn(trainingSet, currentClass));
    } else {
      trainPipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory(trainingSet));
    }

    WorkflowConfiguration documentParser = ModelConfigurationUtils.getDocumentParserBuilder(configuration);

    // The class "default" keeps the parser's own gold tags; any other value narrows them to that
    // single class, e.g. "spam" gives a one-item list.
    if (!"default".equals(currentClass)) {
      documentParser.setGoldTags(Arrays.asList(currentClass));
    }

    trainPipeline.addComponent("Document Parser", documentParser.getParserDescription(PipelineType.TRAINING));

    // With a configuration file path the adapter loads annotators itself and annotatorsJson stays
    // null; without one, the annotators from the configuration are serialized inline.
    String filePath = (String) params.get("experimentConfigurationPath");
    String annotatorsJson = null;
    if (filePath == null) {
      List<Annotator> annotators = ModelConfigurationUtils.getConfiguredAnnotators(configuration);
      annotatorsJson = JsonSerializationUtil.writeObjectToString(annotators);
    }

    // A null from orElse leaves the timeout and ban count unset on the adapter; interruptOnTimeout
    // is always true.
    SdkAnnotatorAdapter.Builder sdkAnnotatorDB = SdkAnnotatorAdapter.builder("SdkAnnotatorAdapterAnnotator")
        .processorsType(AnnotatorProcessingType.CLASSIFICATION)
        .configurationFilePath(filePath)
        .resourcesDir((String) params.get(PARAM_RESOURCES_DIR))
        .annotatorsJson(annotatorsJson)
        .timeout(ParameterConvertionUtils.getAsInteger(params.get("annotatorTimeLimit")).orElse(null))
        .numTimeoutsToBan(ParameterConvertionUtils.getAsInteger(params.get("numberOfAnnotatorTimeoutsToBan")).orElse(null))
        .interruptOnTimeout(true);
    trainPipeline.addComponent((DescriptionBuilder) sdkAnnotatorDB);

    List<FeatureExtractor> feList = ModelConfigurationUtils.getFeatureExtractorList(configuration);
    // Must run before feList is serialized below, or the filled-in contexts would not reach the
    // engine.
    LanguageModelUtil.fillConfigContextsIfNotSet(params, feList);

    IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);

    // Built as alternating name and value entries, the form uimaFIT's createEngineDescription
    // expects, so each add of a name must be followed by its value.
    List<Object> feParams = new ArrayList<>();
    feParams.add("isTraining");
    feParams.add(true);

    // always interrupt on timeout, regardless of the configuration file
    feParams.add("interruptOnTimeout");
    feParams.add(true);
    feParams.add("needToNormalizeScores");
    feParams.add(mlConfig.isNormalizeScore());
    feParams.add("outputDirectory");
    feParams.add(modelDir);
    feParams.add("FE");
    feParams.add(JsonSerializationUtil.writeObjectToString(feList));

    feParams.add("languageModelFolder");
    feParams.add(languageModelFold);

    feParams.add("dataWriterClassName");
    feParams.add(configuration.get("dataWriterClassName"));

    feParams.add(PARAM_FE_REGISTRY_PATH);
    feParams.add(feComponentRegistry);

    feParams.add(PARAM_FE_CONFIG_FOLDER);
    feParams.add(configFolder);

    feParams.add("compressFeatures");
    feParams.add(compressFeatures);
    feParams.add("minFeaturesFrequency");
    feParams.add(minFrequencies);
    feParams.add("featureExecutionName");
    feParams.add(params.get("featureExecutionName"));

    // These two limits are added only when present, so the engine keeps its own defaults
    // otherwise.
    Optional<Integer> feTimeLimit = ParameterConvertionUtils.getAsInteger(params.get("featureExtractorTimeLimit"));
    if (feTimeLimit.isPresent()) {
      feParams.add("featureExtractorTimeLimit");
      feParams.add(feTimeLimit.get());
    }
    Optional<Integer> feNumTimeoutToBan = ParameterConvertionUtils.getAsInteger(params.get("numberOfFeatureExtractorTimeoutsToBan"));
    if (feNumTimeoutToBan.isPresent()) {
      feParams.add("numberOfFeatureExtractorTimeoutsToBan");
      feParams.add(feNumTimeoutToBan.get());
    }

    // The engine class comes from the configuration here, or from a subclass override.
    trainPipeline.addComponent(
        AnalysisEngineFactory.createEngineDescription(
            getFeAnnotatorClass(configuration),
            feParams.toArray(new Object[feParams.size()])
        )
    );

    // Post steps run after feature extraction, in the order the configuration lists them.
    List<PipelineStep> postPipelineSteps = ModelConfigurationUtils.getConfiguredPostAnnotators(configuration);
    PipelineUtils.addPipelineSteps(trainPipeline, postPipelineSteps, PipelineType.TRAINING);

    return trainPipeline;
  }

  /**
   * Returns whatever class object is stored under the key, or null if the key is absent.
   */
  protected Class<? extends AnalysisComponent> getFeAnnotatorClass(Map<String, Object> configuration) {
    return (Class<? extends AnalysisComponent>) configuration.get("featureExtractorAnnotatorClass");
  }

  /**
   * Fluent builder whose params become the map passed to buildPipeline; every value is stored as a
   * string.
   */
  public static class Descriptor extends PipelineDescriptor<DocumentClassificationFePipeline> {

    public Descriptor() {
      this(null);
    }

    public Descriptor(String name) {
      super(DocumentClassificationFePipeline.class, name);
    }

    /**
     * Lets subclass descriptors register their own pipeline class under the shared setters.
     */
    public Descriptor(Class<? extends DocumentClassificationFePipeline> pipelineClass, String name) {
      super((Class<DocumentClassificationFePipeline>) pipelineClass, name);
    }

    @Override
    public Descriptor addParam(String name, String value) {
      return (Descriptor) super.addParam(name, value);
    }

    /**
     * A null value adds nothing, so the key stays absent and buildPipeline applies its default;
     * e.g. annotatorTimeLimit(null) leaves the adapter timeout unset.
     */
    public Descriptor addParam(String name, Integer value) {
      if (value == null) {
        return this;
      }
      return addParam(name, value.toString());
    }

    /**
     * Stored as "true" or "false", which buildPipeline reads back through getAsBoolean.
     */
    public Descriptor compressFeatures(boolean value) {
      return addParam("compressFeatures", String.valueOf(value));
    }

    public Descriptor experimentId(String experimentId) {
      return addParam(PARAM_EXPERIMENT_ID, experimentId);
    }

    public Descriptor trainingSetFolder(String trainingSetFolder) {
      return addParam(PARAM_TRAINING_SET, trainingSetFolder);
    }

    public Descriptor languageModelFolder(String languageModelFolder) {
      return addParam("languageModelFolder", languageModelFolder);
    }

    public Descriptor outputDir(String outputDir) {
      return addParam(PARAM_OUTPUT_DIR, outputDir);
    }

    public Descriptor resourcesDir(String resourcesDir) {
      return addParam(PARAM_RESOURCES_DIR, resourcesDir);
    }

    public Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
      return addParam("featureExtractorTimeLimit", featureExtractorTimeLimit);
    }

    public Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
      return addParam("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
    }

    public Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
      return addParam("annotatorTimeLimit", annotatorTimeLimit);
    }

    public Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
      return addParam("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
    }
  }
}
