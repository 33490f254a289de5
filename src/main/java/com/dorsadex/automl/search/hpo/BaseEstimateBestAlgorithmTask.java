/*
 * Scores one algorithm configuration for one fold and appends the score as a CSV row to a shared
 * statistics file. init loads the hypermodel class named by the "hyperModelClass" parameter
 * through reflection. execute then builds the experiment configuration for algorithmName and reads
 * its "mlConfig" and "trainingArguments" entries. It asks the subclass for an estimator and calls
 * score. On success it appends a row of fold number, the configuration as JSON and the score. If
 * the configuration cannot be built, or the estimator fails, the failure is logged and no row is
 * written.
 */
package com.dorsadex.automl.search.hpo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ExperimentConfig;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParameterConverter;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.ml.Classifier;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEstimateBestAlgorithmTask extends BaseTask {

  protected static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  protected static final String ML_ALGORITHM_NAME_PARAM = "mlAlgorithmName";


  private static final String MODEL_FOLDER_PARAM = "modelFolder";
  private static final String ML_CLASSIFIER_PARAM = "mlClassifier";
  private static final String ML_ALGORITHM_STATISTICS_FILE_NAME_PARAM = "mlAlgorithmStatisticsFileName";
  private static final String TRAIN_MODEL_FOLDER_PARAM = "trainModelFolder";
  private static final String TEST_FEATURES_FILE_PARAM = "testFeaturesFolder";

  @Parameter(MODEL_FOLDER_PARAM)
  protected String modelFolder;
  @Parameter(TRAIN_MODEL_FOLDER_PARAM)
  protected String trainModelFolder;
  @Parameter(TEST_FEATURES_FILE_PARAM)
  protected String testFeaturesFile;
  @Parameter(ML_ALGORITHM_STATISTICS_FILE_NAME_PARAM)
  protected String statisticsFileName;
  @Parameter(ML_ALGORITHM_NAME_PARAM)
  protected String algorithmName;
  @Parameter(ML_CLASSIFIER_PARAM)
  protected Classifier classifier;

  /**
   * Set only by init, so init must run before execute or createAlgorithmParamEstimator use it.
   */
  protected Hypermodel hypermodel;

  @Override
  public void init(final Map<String, Object> params) throws Exception {
    super.init(params);
    // getHypermodel reads the inherited params map, so it runs after super.init has been given the
    // parameters.
    this.hypermodel = getHypermodel();
  }

  /**
   * Subclasses pick the estimator from the concrete mlConfig type; estimatorConfiguration carries
   * the training arguments and the train-model and test-feature paths.
   */
  protected abstract AlgorithmParamEstimator createAlgorithmParamEstimator(IMlConfig mlConfig,
      AlgorithmEstimatorConfiguration estimatorConfiguration);

  public void execute() {
    Map<String, Object> experimentConfigMap;
    try {
      experimentConfigMap = getExperimentConfig(algorithmName)
          .getParameters();
    } catch (Exception e) {
      logger.error("Cannot obtain experiment configuration", e);
      // Returning here writes no statistics row, so this fold adds nothing to later aggregation.
      return;
    }

    IMlConfig mlConfig = (IMlConfig) experimentConfigMap.get("mlConfig");
    // A missing "trainingArguments" entry becomes an empty list, which is then both passed to the
    // estimator and recorded in the row.
    List<String> algorithmParams = (List<String>) experimentConfigMap
        .getOrDefault("trainingArguments", Collections.emptyList());

    AlgorithmEstimatorConfiguration estimatorConfiguration = new AlgorithmEstimatorConfiguration(
        algorithmParams,
        Paths.get(trainModelFolder), Paths.get(testFeaturesFile)
    );
    try {
      AlgorithmParamEstimator estimator = createAlgorithmParamEstimator(mlConfig,
          estimatorConfiguration);
      // A row is written only when score returns; any exception from estimator creation or scoring
      // lands in the catch below instead.
      double rate = estimator.score();
      writeAlgorithmStatistics(rate, new ClassifierConfiguration(mlConfig, algorithmParams));
    } catch (Exception ex) {
      logger.warn("Algorithm cannot be performed with params={}", algorithmParams, ex);
    }
  }

  private ExperimentConfig getExperimentConfig(final String algorithmName) throws Exception {
    ParameterConverter converter = new ParameterConverter();
    // The dimensions come from the hypermodel's configurations provider for the given algorithm,
    // and converter.init must see them before getVariables is read.
    ListMultimap<String, Dimension> dimensions = hypermodel.getConfigurationsProvider(params)
        .getDimensions(algorithmName);
    converter.init(dimensions);

    // every index from 0 to max of each variable
    List<Value> values = converter.getVariables().values().stream()
        .flatMap(v -> IntStream.range(0, v.getMax() + 1)
            .mapToObj(i -> new Value(v, i))).collect(Collectors.toList());

    return converter.convert(new Parameters(values));
  }

  private Hypermodel getHypermodel()
      throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
    String hyperModelClass = (String) params.get("hyperModelClass");
    // The named class needs a public no-argument constructor; any reflection failure propagates
    // out of init.
    return (Hypermodel) Class.forName(hyperModelClass).getConstructor().newInstance();
  }

  private void writeAlgorithmStatistics(final double rate,
      final ClassifierConfiguration bestAlgorithmConfig) {
    Path statisticsFile = Paths.get(statisticsFileName);
    // CREATE plus APPEND lets several runs add rows to one file; RFC4180 with no header matches
    // the select task, which reads columns 0, 1 and 2 by index.
    try (CSVPrinter printer = new CSVPrinter(Files
        .newBufferedWriter(statisticsFile, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
            StandardOpenOption.APPEND),
        CSVFormat.RFC4180)) {
      printer.printRecord(
          ImmutableList.of(String.valueOf(params.get("foldNum")),
              JsonSerializationUtil.writeObjectToString(bestAlgorithmConfig),
              Double.toString(rate)));
    } catch (IOException e) {
      logger.warn("Algorithm results cannot be written to file={} for algorithm={}",
          statisticsFileName, algorithmName);
    }
  }

  @SuppressWarnings("rawtypes")
  public abstract static class Descriptor<T extends BaseEstimateBestAlgorithmTask> extends
      TaskDescriptor<T> {

    protected Descriptor(final Class<T> clazz) {
      super(clazz);
    }

    public Descriptor<T> modelFolder(final String modelFolder) {
      return (Descriptor) parameter(MODEL_FOLDER_PARAM, modelFolder);
    }

    public Descriptor<T> statisticsFileName(final String statisticsFileName) {
      return (Descriptor) parameter(ML_ALGORITHM_STATISTICS_FILE_NAME_PARAM, statisticsFileName);
    }

    public Descriptor<T> algorithmName(final String algorithmName) {
      return (Descriptor) parameter(ML_ALGORITHM_NAME_PARAM, algorithmName);
    }

    public Descriptor<T> trainModelFolderName(final String trainModelFolderName) {
      return (Descriptor) parameter(TRAIN_MODEL_FOLDER_PARAM, trainModelFolderName);
    }

    public Descriptor<T> classifier(final Classifier classifier) {
      return (Descriptor) parameter(ML_CLASSIFIER_PARAM, classifier);
    }

    public Descriptor<T> testFeaturesFileName(final String testFeaturesFileName) {
      // Stored under "testFeaturesFolder", the key that the testFeaturesFile field is bound to.
      return (Descriptor) parameter(TEST_FEATURES_FILE_PARAM, testFeaturesFileName);
    }
  }

}
