/*
 * Sets up the feature-extraction stage of a classification training workflow. init loads the
 * experiment configuration and takes its "FE" entry as the feature extractor list. When
 * explanation is enabled it also creates a feature mapper. It then builds and initializes the
 * AutoML processors and prepares a document definition generator over the sub-model results
 * folder. The two factory overrides combine configuration entries with injected parameters to
 * build an annotator processor and a training feature-extraction processor, and both interrupt on
 * timeout. getTrainSetFileNames accepts either a single file or a flat folder, and taskFinish
 * saves the mapper when one exists.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.automl.fe.annotator.TrainingClassificationFeatureExtractionProcessor;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.ParameterResolver;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.model.pipeline.BaseFeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeatureExtractClassificationTask
    extends BaseFeatureExtractionTask {

  public static final String PARAM_FEATURE_EXECUTION_NAME = "featureExecutionName";

  public static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";

  public static final String PARAM_EXPLAIN_FEATURE_IMPORTANCE = "explainFeatureImportance";

  /**
   * The key is "filteredFeaturesFile". The Descriptor fills it through bestFeatureHashesFile, not
   * through a setter named after this field.
   */
  @Parameter(PARAM_FILTERED_FEATURES_FILE)
  protected String filteredFeaturesFile;

  @Parameter("experimentId")
  protected String experimentId;

  @Parameter("outputDir")
  protected String outputFolder;

  @Parameter("languageModelFolder")
  protected String languageModelFolder;

  @Parameter("resourcesDir")
  protected String resourcesDir;

  @Parameter("experimentConfigurationPath")
  protected String experimentConfigurationPath;

  @Parameter("annotatorTimeLimit")
  protected Integer annotatorTimeLimit;

  @Parameter("numberOfAnnotatorTimeoutsToBan")
  protected Integer numberOfAnnotatorTimeoutsToBan;

  @Parameter("featureExtractorTimeLimit")
  protected Integer featureExtractorTimeLimit;

  @Parameter("numberOfFeatureExtractorTimeoutsToBan")
  protected Integer numberOfFeatureExtractorTimeoutsToBan;

  /**
   * Stays FALSE when the workflow supplies no value.
   */
  @Parameter("compressFeatures")
  protected Boolean compressFeatures = Boolean.FALSE;

  @Parameter(PARAM_FEATURE_EXECUTION_NAME)
  protected String executionName;

  @Parameter("submodelsResultsDir")
  protected String submodelsResultsDir;

  @Parameter(PARAM_EXPLAIN_FEATURE_IMPORTANCE)
  protected boolean explainFeatureImportance;

  @Parameter("ensembleSubModelsIds")
  private final Collection<String> ensembleSubModelsIds = Collections.emptyList();

  /**
   * Created only when explainFeatureImportance is true, otherwise null.
   * createFeatureExtractionProcessor passes it on as is, and taskFinish checks it for null before
   * saving.
   */
  protected AutoMlFeatureMapper autoMlFeatureMapper;

  /**
   * Filled in init from the experiment configuration's "FE" entry and passed to the
   * feature-extraction processor.
   */
  protected List<FeatureExtractor<?>> featureExtractors;

  @OnInit
  @Override
  public void init(final Map<String, Object> params)
      throws Exception {
    super.init(params);
    // The experiment configuration supplies the extractor list, the annotators and the data writer
    // class that the factories below read.
    final Map<String, Object> configuration = ModelConfigurationUtils
        .loadExperimentConfiguration(experimentConfigurationPath);
    featureExtractors = ParameterSpaceUtil.wrapAsList(configuration.get("FE"));
    LanguageModelUtil.fillConfigContextsIfNotSet(params, featureExtractors);
    parserConfigurationData = DocumentParserConfigurationData.emptyConfiguration();
    if (explainFeatureImportance) {
      // The ${workingFolder} placeholder is resolved against the task params, which gives the
      // model output folder under the working folder as the mapper's location.
      String resolvedPath = (String) ParameterResolver
          .resolveParameter("${workingFolder}output/model/", params);
      autoMlFeatureMapper = new AutoMlFeatureMapper(resolvedPath);
    }
    // featureExtractors and autoMlFeatureMapper are assigned above because
    // createFeatureExtractionProcessor reads both fields whenever it runs.
    autoMLProcessors = initProcessors(configuration);
    // Each processor receives its init lifecycle event with an empty parameter map, not the task's
    // params.
    autoMLProcessors.forEach(
        p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));
    // Configured with the sub-model results folder and the ensemble sub-model ids, which default
    // to an empty list; initialize runs only after both are set.
    documentDefinitionGenerator = new DocumentDefinitionGenerator()
        .inputDir(submodelsResultsDir)
        .ensembleSubModelsIds(ensembleSubModelsIds);
    documentDefinitionGenerator.initialize();
  }

  /**
   * Builds the annotator processor from the configuration's "annotators" entry, wrapped as a list,
   * using the annotator time limit and timeout ban count. An annotator that runs past the limit is
   * interrupted.
   */
  @Override
  protected AutoMLProcessor createSdkAnnotatorProcessor(final Map<String, Object> configuration) {
    return new SdkAnnotatorProcessor.Builder()
        .annotators(ParameterSpaceUtil.wrapAsList(configuration.get("annotators")))
        .resourcesDir(resourcesDir)
        .timeout(annotatorTimeLimit)
        .numOfTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
        .interruptOnTimeout(true)
        .build();
  }

  @Override
  protected AutoMLProcessor createFeatureExtractionProcessor(final Map<String, Object> configuration) {
    // The seed is the "randomSeed" param converted to Long, or null when no Long is obtained.
    // writerClass expects the configuration's "dataWriterClassName" value to already be a Class
    // object, otherwise the cast throws ClassCastException.
    return new TrainingClassificationFeatureExtractionProcessor.Builder()
        .autoMlFeatureMapper(autoMlFeatureMapper)
        .seed(ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null))
        .interruptOnTimeout(true)
        .resultsFolder(outputFolder)
        .featureExtractors(featureExtractors)
        .filteredFeaturesFile(filteredFeaturesFile)
        .languageModelFolder(languageModelFolder)
        .writerClass((Class) configuration.get("dataWriterClassName"))
        .compressFeatures(compressFeatures)
        .feTimeLimit(featureExtractorTimeLimit)
        .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
        .build();
  }

  /**
   * If trainingSetFolder names a regular file, the base-class listing is used. Otherwise the
   * folder is scanned one level deep, following symbolic links, and only regular files are kept.
   * Subfolders and the folder itself are therefore dropped. Files.walk guarantees no order, and a
   * path that does not exist throws NoSuchFileException.
   */
  @Override
  protected List<Path> getTrainSetFileNames()
      throws IOException {
    final Path trainingSetPath = Paths.get(trainingSetFolder);
    final List<Path> trainSetFileNames;
    if (trainingSetPath.toFile().isFile()) {
      trainSetFileNames = super.getTrainSetFileNames();
    } else {
      // try-with-resources closes the stream and the directory handle it holds open.
      try (Stream<Path> paths = Files.walk(trainingSetPath, 1, FileVisitOption.FOLLOW_LINKS)) {
        trainSetFileNames = paths
            .filter(p -> p.toFile().isFile())
            .collect(Collectors.toList());
      }
    }
    return trainSetFileNames;
  }

  /**
   * The base finish runs first, and the mapper is saved only if init created it.
   */
  @Override
  protected void taskFinish() {
    super.taskFinish();
    if (autoMlFeatureMapper != null) {
      autoMlFeatureMapper.save();
    }
  }

  /**
   * The type parameter lets task subclasses reuse these setters. Each setter returns the raw
   * Descriptor so calls can be chained.
   */
  public static class Descriptor<T extends FeatureExtractClassificationTask>
      extends BaseFeatureExtractionTask.Descriptor<T> {

    public Descriptor(Class<T> taskClass) {
      super(taskClass);
    }

    /**
     * The double cast through raw Class satisfies the generic T when describing this exact class.
     */
    public Descriptor() {
      super((Class<T>) (Class) FeatureExtractClassificationTask.class);
    }

    public Descriptor experimentId(String value) {
      return (Descriptor) parameter("experimentId", value);
    }

    public Descriptor outputDir(String value) {
      return (Descriptor) parameter("outputDir", value);
    }

    public Descriptor languageModelFolder(String value) {
      return (Descriptor) parameter("languageModelFolder", value);
    }

    public Descriptor resourcesDir(String value) {
      return (Descriptor) parameter("resourcesDir", value);
    }

    public Descriptor experimentConfigurationPath(String value) {
      return (Descriptor) parameter("experimentConfigurationPath", value);
    }

    public Descriptor annotatorTimeLimit(Integer value) {
      return (Descriptor) parameter("annotatorTimeLimit", value);
    }

    public Descriptor numberOfAnnotatorTimeoutsToBan(Integer value) {
      return (Descriptor) parameter("numberOfAnnotatorTimeoutsToBan", value);
    }

    public Descriptor featureExtractorTimeLimit(Integer value) {
      return (Descriptor) parameter("featureExtractorTimeLimit", value);
    }

    public Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer value) {
      return (Descriptor) parameter("numberOfFeatureExtractorTimeoutsToBan", value);
    }

    public Descriptor compressFeatures(Boolean value) {
      return (Descriptor) parameter("compressFeatures", value);
    }

    public Descriptor executionName(String value) {
      return (Descriptor) parameter(PARAM_FEATURE_EXECUTION_NAME, value);
    }

    public Descriptor documentParser(AutoMLDocumentParser parser) {
      return (Descriptor) parameter("autoMLDocumentParser", parser);
    }

    public Descriptor submodelsResultsDir(String value) {
      return (Descriptor) parameter("submodelsResultsDir", value);
    }

    /**
     * Stores the path under the filteredFeaturesFile key, the same field that is handed to the
     * feature-extraction processor.
     */
    public Descriptor bestFeatureHashesFile(String value) {
      return (Descriptor) parameter(PARAM_FILTERED_FEATURES_FILE, value);
    }

    public Descriptor explainFeatureImportance(Boolean enableFeatureImportanceExplanation) {
      return (Descriptor) parameter(PARAM_EXPLAIN_FEATURE_IMPORTANCE,
          enableFeatureImportanceExplanation);
    }
  }
}
