/*
 * Runs a dataset-size sensitivity analysis. It lists the visible input files and asks the dataset
 * configuration for named experiments sized against that count. For each experiment it trains the
 * model on a seeded random subset copied into the experiment's own folder, then writes a
 * description file there. After the loop, the inherited dispatch computes classification or IE
 * statistics over the whole output directory through DatasetSensitivityStatisticsCalculator.
 */
package com.dorsadex.automl.hypermodel.runner.sensitivity;

import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.statistics.sensitivity.DatasetSensitivityStatisticsCalculator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;
import com.dorsadex.vds.sdk.run.config.SensitivityAnalysisConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;

public class DataSetSensitivityModelRunner extends BaseSensitivityModelRunner {

  public DataSetSensitivityModelRunner(Class<? extends Hypermodel> modelClass, SensitivityAnalysisConfiguration sensitivityAnalysisConfiguration) {
    super(modelClass, sensitivityAnalysisConfiguration);
  }

  public void run() throws IOException {
    DatasetSensitivityConfiguration datasetSensitivityConfiguration = sensitivityAnalysisConfiguration.getDataSetConfiguration();

    // Hidden files and hidden directories are filtered out, so the count passed to the experiment
    // generator covers only visible entries.
    List<File> fullTrainSet = new ArrayList<>(AutoMlFileUtils.listFiles(sensitivityAnalysisConfiguration.getInputDir().toFile(),
        AutoMlFileUtils.FileAndDirIOFilters.fileAndDirFilters(HiddenFileFilter.VISIBLE, HiddenFileFilter.VISIBLE),
        null));
    Path localOutputDir = sensitivityAnalysisConfiguration.getOutputDir();
    Path testSetDir = sensitivityAnalysisConfiguration.getTestSetDir();
    List<FieldInfo> fields = sensitivityAnalysisConfiguration.getFields();
    Map<String, Object> parameters = sensitivityAnalysisConfiguration.getParameters();
    // This one map instance is handed to every experiment's training configuration below, so the
    // entries set here apply to all experiments alike.
    parameters.put("executionProfile", ExecutionProfile.DEBUG.name());
    parameters.put("trainingSetPrepared", true);//it means that all files in train folder were already prepared

    Map<String, Map<String, Integer>> experimentToConfiguration = datasetSensitivityConfiguration.generateExperimentsConfigurationMap(fullTrainSet.size());
    Map<String, String> experimentToDefinition = datasetSensitivityConfiguration.getDefinitionForAllExperiments(experimentToConfiguration);

    for (Map.Entry<String, Map<String, Integer>> experimentConfiguration : experimentToConfiguration.entrySet()) {
      Map<String, Integer> configuration = experimentConfiguration.getValue();
      String experimentName = experimentConfiguration.getKey();

      // Each experiment shuffles its own copy, so fullTrainSet keeps its listing order and every
      // seed starts from the same base. The same seed and the same listing therefore give the same
      // subset, and a missing randomSeed fails on unboxing.
      List<File> experimentFullTrainSet = new ArrayList<>(fullTrainSet);
      Collections.shuffle(experimentFullTrainSet, new Random(configuration.get("randomSeed")));

      Path outputDir = localOutputDir.resolve(experimentName);
      Path experimentDatasetPathFolder = outputDir.resolve(EXPERIMENT_TRAINING_SET_FOLDER);
      Files.createDirectories(experimentDatasetPathFolder);

      // Takes the first size files of the shuffled copy. For example, with 100 listed files and
      // size 30, the experiment trains on 30 files chosen by its seed. A size above the number of
      // listed files throws IndexOutOfBoundsException.
      List<File> experimentTrainSet = experimentFullTrainSet.subList(0, configuration.get("size"));

      AutoMlFileUtils.copyFilesToDirectory(
          experimentTrainSet,
          experimentDatasetPathFolder.toFile());
      LocalTrainingConfiguration localTrainingConfiguration = LocalTrainingConfiguration
          .builder()
          .inputDir(experimentDatasetPathFolder)
          .outputDir(outputDir)
          .fields(fields)
          .testSetDir(testSetDir)
          .parameters(parameters)
          .build();

      // Each experiment's results go under its own folder below the analysis output directory,
      // which is the path later given to the statistics calculator.
      ModelRunner.run(
          modelClass,
          localTrainingConfiguration);

      // The description is looked up by experiment name in definitions built from the same
      // configuration map, and it is written only after training for that experiment returns.
      FileUtils.write(outputDir.resolve(EXPERIMENT_DESCRIPTION_FILE_NAME).toFile(), experimentToDefinition.get(experimentName), StandardCharsets.UTF_8.name());
    }

    // Runs once, after every experiment folder has been produced.
    calculateBootstrappingStatistics();
  }

  @Override
  protected void calculateClassificationBootstrappingExperimentStatistics() throws IOException {
    Path experimentsPath = sensitivityAnalysisConfiguration.getOutputDir();
    DatasetSensitivityConfiguration datasetSensitivityConfiguration = sensitivityAnalysisConfiguration.getDataSetConfiguration();
    double confidentialInterval = sensitivityAnalysisConfiguration.getConfidenceInterval();

    DatasetSensitivityStatisticsCalculator sensitivityStatisticsCalculator = new DatasetSensitivityStatisticsCalculator();
    sensitivityStatisticsCalculator.calculateClassificationAndSave(experimentsPath, datasetSensitivityConfiguration, confidentialInterval);
  }

  @Override
  protected void calculateIeBootstrappingExperimentStatistics() throws IOException {
    Path experimentsPath = sensitivityAnalysisConfiguration.getOutputDir();
    DatasetSensitivityConfiguration datasetSensitivityConfiguration = sensitivityAnalysisConfiguration.getDataSetConfiguration();
    double confidentialInterval = sensitivityAnalysisConfiguration.getConfidenceInterval();
    List<String> fieldsCode = getFieldCodes(sensitivityAnalysisConfiguration.getFields());

    DatasetSensitivityStatisticsCalculator sensitivityStatisticsCalculator = new DatasetSensitivityStatisticsCalculator();
    sensitivityStatisticsCalculator.calculateIeAndSave(experimentsPath, datasetSensitivityConfiguration, confidentialInterval, fieldsCode);
  }
}
