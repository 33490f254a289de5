/*
 * Evaluates a trained classification model over a test set. init loads the experiment
 * configuration and builds an ordered chain of processors: annotators, feature extraction against
 * the model jar, a results writer, and optional metadata and post-processing stages. It then runs
 * each processor's init lifecycle. execute reads document paths from the test-set file, parses
 * each into a Document, and passes it through every processor in order. The processors' destroy
 * lifecycle runs in a finally block, so init must have completed before execute is called.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.automl.fe.annotator.ExecutionClassificationFeatureExtractionProcessor;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.pipeline.annotator.WriteEvaluationDocumentResultsProcessor;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.task.extract.ExtractionDocumentPostProcessor;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLLabelMetaDataWriteProcessor;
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
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DocumentClassificationEvalTask extends BaseTask {
  public static final String PARAM_TEST_SET = "smTestSet";
  public static final String PARAM_MODEL_FOLDER = "modelFolder";
  public static final String PARAM_EVAL_RESULTS_FOLDER = "evalResultsFolder";
  public static final String PARAM_EXPERIMENT_ID = "experimentId";
  public static final String PARAM_RESOURCES_DIR = "resourcesDir";

  @Parameter(PARAM_EXPERIMENT_ID)
  private String experimentId;

  @Parameter(PARAM_TEST_SET)
  private String testSet;

  @Parameter("autoMLDocumentParser")
  private AutoMLDocumentParser parser;

  @Parameter("experimentConfigurationPath")
  private String experimentConfigurationPath;

  @Parameter(PARAM_RESOURCES_DIR)
  private String resourcesDir;

  @Parameter("annotatorTimeLimit")
  private Integer annotatorTimeLimit;

  @Parameter("numberOfAnnotatorTimeoutsToBan")
  private Integer numberOfAnnotatorTimeoutsToBan;

  @Parameter(PARAM_MODEL_FOLDER)
  private String modelFolder;

  @Parameter(PARAM_EVAL_RESULTS_FOLDER)
  private String evalResultsFolder;

  @Parameter("foldName")
  private String foldName;

  @Parameter("metaDataDir")
  private String metaDataDir;

  @Parameter("postProcessors")
  private List<Processor> postProcessors;

  @Parameter("compressFeatures")
  private Boolean compressFeatures = Boolean.FALSE;

  @Parameter("languageModelFolder")
  protected String languageModelFolder;

  @Parameter("featureExtractorTimeLimit")
  protected Integer featureExtractorTimeLimit;

  @Parameter("numberOfFeatureExtractorTimeoutsToBan")
  protected Integer numberOfFeatureExtractorTimeoutsToBan;

  @Parameter("submodelsResultsDir")
  protected String submodelsResultsDir;

  @Parameter("ensembleSubModelsIds")
  private Collection<String> ensembleSubModelsIds;


  /**
   * The next four fields are built once in init and then shared by execute, parseDocument and
   * taskFinish.
   */
  private DocumentParserConfigurationData parserConfigurationData;
  private DocumentDefinitionGenerator documentDefinitionGenerator;
  private List<AutoMLProcessor> autoMLProcessors;
  protected List<FeatureExtractor<?>> featureExtractors;

  @Override
  @OnInit
  public void init(Map<String, Object> params) throws Exception {
    super.init(params);
    // The @Parameter fields such as experimentConfigurationPath are read only after super.init has
    // run.
    Map<String, Object> configuration = ModelConfigurationUtils.loadExperimentConfiguration(experimentConfigurationPath);
    // The "FE" entry of the configuration becomes the extractor list. It must be set before
    // initializeProcessors, which hands it to the feature-extraction processor.
    featureExtractors = ParameterSpaceUtil.wrapAsList(configuration.get("FE"));
    LanguageModelUtil.fillConfigContextsIfNotSet(params, featureExtractors);
    // The same empty parser configuration is passed to every parse call.
    parserConfigurationData = DocumentParserConfigurationData.emptyConfiguration();
    initializeProcessors(configuration);
    // The generator reads submodel results from submodelsResultsDir for the given ensemble ids.
    // initialize must run before the first prepareDocumentDefinition call in parseDocument.
    documentDefinitionGenerator = new DocumentDefinitionGenerator()
        .inputDir(submodelsResultsDir)
        .ensembleSubModelsIds(ensembleSubModelsIds);
    documentDefinitionGenerator.initialize();
  }

  /**
   * A failure on any file aborts the remaining files. Per-file errors are wrapped with the file
   * name. An SdkException reaching the outer catch is rethrown as is, so it is not wrapped twice.
   * Other errors, such as failing to read the test-set list, are wrapped once.
   */
  public void execute() {
    try {
      getTrainSetFileNames()
          .forEach(file -> {
            try {
              Document document = parseDocument(file);
              // Every processor receives the same Document in list order, so annotation happens
              // before feature extraction and both happen before the result writers.
              autoMLProcessors.forEach(p -> p.process(document));
            } catch (Exception e) {
              throw new SdkException("Error processing file:" + file.toFile().getName(), e);
            }
          });
    }  catch (SdkException e) {
      throw e;
    } catch (Exception e) {
      throw new SdkException(e);
    } finally {
      taskFinish();
    }
  }

  /**
   * The document definition is prepared from the path, then parsed with the injected parser. The
   * method is protected so subclasses can change how a document is obtained.
   */
  protected Document parseDocument(Path docPath) throws IOException {
    DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(docPath);
    return parser.process(documentDefinition, parserConfigurationData);
  }

  protected AutoMLProcessor getFeatureExtractionProcessor(Map<String, Object> configuration) {
    String classifierJarPath = getClassifierJarPath();
    boolean needToNormalizeScore = isNeedToNormalizeScore(configuration);
    // randomSeed is optional. When it is absent, the seed passed to the builder is null.
    Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

    // interruptOnTimeout is true here. The time limit and ban count come from the
    // featureExtractorTimeLimit and numberOfFeatureExtractorTimeoutsToBan parameters.
    return new ExecutionClassificationFeatureExtractionProcessor.Builder()
        .interruptOnTimeout(true)
        .needToNormalizeScore(needToNormalizeScore)
        .seed(seed)
        .classifierJarPath(classifierJarPath)
        .featureExtractors(featureExtractors)
        .languageModelFolder(languageModelFolder)
        .feTimeLimit(featureExtractorTimeLimit)
        .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
        .build();
  }

  /**
   * Normalisation follows the isNormalizeScore flag of the ML config found in the experiment
   * configuration.
   */
  protected boolean isNeedToNormalizeScore(Map<String, Object> configuration) {
    IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
    return mlConfig.isNormalizeScore();
  }

  /**
   * The path is built by plain concatenation, so modelFolder needs a trailing separator. For
   * example, "/models/m1/" gives "/models/m1/model.jar", but "/models/m1" gives
   * "/models/m1model.jar".
   */
  protected String getClassifierJarPath() {
    return modelFolder + "model.jar";
  }

  /**
   * The file named by testSet holds one document path per line. Each line becomes a Path as
   * written, with no trimming or filtering.
   */
  private List<Path> getTrainSetFileNames() throws IOException {
    Path trainingSetPath = Paths.get(testSet);
    return Files.readAllLines(trainingSetPath).stream().map(Paths::get).collect(Collectors.toList());
  }

  /**
   * List order is processing order. The annotator comes first, then feature extraction, then the
   * default results writer, then optional metadata output, then optional post-processing followed
   * by a second writer for the post-processed results.
   */
  private void initializeProcessors(Map<String, Object> configuration) {
    autoMLProcessors = new ArrayList<>();
    autoMLProcessors.add(getSdkAnnotatorProcessor(configuration));
    autoMLProcessors.add(getFeatureExtractionProcessor(configuration));
    autoMLProcessors.add(new WriteEvaluationDocumentResultsProcessor(evalResultsFolder, "default", foldName));
    // "ClassifiedDocument" is appended directly to metaDataDir, so that directory string needs a
    // trailing separator.
    if (metaDataDir != null) {
      autoMLProcessors.add(new AutoMLLabelMetaDataWriteProcessor(metaDataDir + "ClassifiedDocument"));
    }
    // The post-processing stages are added only when at least one post-processor is configured.
    // Rules are resolved against resourcesDir.
    if (postProcessors != null && !postProcessors.isEmpty()) {
      ExtractionDocumentPostProcessor documentPostProcessor =
          new ExtractionDocumentPostProcessor(postProcessors, Paths.get(resourcesDir));
      autoMLProcessors.add(documentPostProcessor);
      // post-processed results go next to the experiment's eval results, three levels above the fold folder
      Path evalExperimentFolder = Paths.get(evalResultsFolder).getParent().getParent().getParent();
      String postProcessEvalResultsFolder = evalExperimentFolder.toFile().getAbsolutePath() + "/post-processing/folds/" +
          foldName + "/";
      autoMLProcessors.add(
          new WriteEvaluationDocumentResultsProcessor(postProcessEvalResultsFolder, "default", foldName));
    }
    // Each processor is initialised in list order with an empty parameter map. This happens before
    // any document is processed.
    autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));
  }

  private AutoMLProcessor getSdkAnnotatorProcessor(Map<String, Object> configuration) {
    // Annotators come from the "annotators" configuration entry. Timeouts interrupt the running
    // annotator, and the ban count comes from numberOfAnnotatorTimeoutsToBan.
    return new SdkAnnotatorProcessor.Builder()
        .annotators(ParameterSpaceUtil.wrapAsList(configuration.get("annotators")))
        .resourcesDir(resourcesDir)
        .timeout(annotatorTimeLimit)
        .numOfTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
        .interruptOnTimeout(true)
        .build();
  }

  /**
   * This is called from execute's finally block, so destroy runs for every processor whether
   * processing succeeded or failed.
   */
  private void taskFinish() {
    autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeDestroy(p));
  }

  public static class Descriptor<T extends DocumentClassificationEvalTask> extends TaskDescriptor<T> {

    /**
     * The no-argument form targets the base task through an unchecked cast.
     */
    public Descriptor() {
      super((Class<T>) DocumentClassificationEvalTask.class);
    }

    /**
     * Subclass descriptors pass their own task class here.
     */
    public Descriptor(Class<T> clazz) {
      super(clazz);
    }

    public Descriptor<T> experimentId(String experimentId) {
      return (Descriptor<T>) parameter(PARAM_EXPERIMENT_ID, experimentId);
    }

    public Descriptor<T> documentParser(AutoMLDocumentParser parser) {
      return (Descriptor<T>) parameter("autoMLDocumentParser", parser);
    }

    public Descriptor<T> testSet(String testSet) {
      return (Descriptor<T>) parameter(PARAM_TEST_SET, testSet);
    }

    public Descriptor<T> evalResultsFolder(String evalResultsFolder) {
      return (Descriptor<T>) parameter(PARAM_EVAL_RESULTS_FOLDER, evalResultsFolder);
    }

    public Descriptor<T> languageModelFolder (String languageModelFolder) {
      return (Descriptor<T>) parameter("languageModelFolder", languageModelFolder);
    }

    public Descriptor<T> modelFolder(String modelFolder) {
      return (Descriptor<T>) parameter(PARAM_MODEL_FOLDER, modelFolder);
    }

    public Descriptor<T> foldName(String foldName) {
      return (Descriptor<T>) parameter("foldName", foldName);
    }

    public Descriptor<T> metaDataDir(String metaDataDir) {
      return (Descriptor<T>) parameter("metaDataDir", metaDataDir);
    }

    public Descriptor<T> resourcesDir(String resourcesDir) {
      return (Descriptor<T>) parameter(PARAM_RESOURCES_DIR, resourcesDir);
    }

    public Descriptor<T> postProcessors(String postProcessors) {
      return (Descriptor<T>) parameter("postProcessors", postProcessors);
    }

    public Descriptor<T> annotatorTimeLimit(Integer annotatorTimeLimit) {
      return (Descriptor<T>) parameter("annotatorTimeLimit", annotatorTimeLimit);
    }

    public Descriptor<T> numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
      return (Descriptor<T>) parameter("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
    }

    public Descriptor<T> featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
      return (Descriptor<T>) parameter("featureExtractorTimeLimit", featureExtractorTimeLimit);
    }

    public Descriptor<T> numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
      return (Descriptor<T>) parameter("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
    }

    public Descriptor<T> experimentConfigurationPath(String experimentConfigurationPath) {
      return (Descriptor<T>) parameter("experimentConfigurationPath", experimentConfigurationPath);
    }

    public Descriptor submodelsResultsDir(String value) {
      return (Descriptor) parameter("submodelsResultsDir", value);
    }

  }
}
