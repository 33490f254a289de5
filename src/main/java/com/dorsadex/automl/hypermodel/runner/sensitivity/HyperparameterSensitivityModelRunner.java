/*
 * Runs a hyperparameter sensitivity analysis over named experiments from the hyperparameters
 * configuration. For each one it copies the full input directory into the experiment's own folder
 * and injects that experiment's argument list into a per-experiment copy of the parameters. It
 * then trains the model and writes the experiment's description next to its output. After every
 * experiment has run, the inherited dispatch computes classification or IE statistics over the
 * output directory through HyperparametersSensitivityStatisticsCalculator.
 */
package com.dorsadex.automl.hypermodel.runner.sensitivity;

import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.statistics.sensitivity.HyperparametersSensitivityStatisticsCalculator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;
import com.dorsadex.vds.sdk.run.config.SensitivityAnalysisConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class HyperparameterSensitivityModelRunner extends BaseSensitivityModelRunner {

  public HyperparameterSensitivityModelRunner(Class<? extends Hypermodel> modelClass, SensitivityAnalysisConfiguration sensitivityAnalysisConfiguration) {
    super(modelClass, sensitivityAnalysisConfiguration);
  }

  public void run() throws IOException {
    HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration = sensitivityAnalysisConfiguration.getHyperparametersConfiguration();
    List<FieldInfo> fields = sensitivityAnalysisConfiguration.getFields();
    Path originalInputDir = sensitivityAnalysisConfiguration.getInputDir();
    Path originalOutputDir = sensitivityAnalysisConfiguration.getOutputDir();
    Map<String, Object> originalParameters = sensitivityAnalysisConfiguration.getParameters();

    // Keys are experiment names, used both as output subfolder names and to look up each
    // description. Values are the argument lists passed to training.
    Map<String, List<String>> experimentParameters = hyperparametersSensitivityConfiguration.generateExperimentsConfigurationMap();
    Map<String, String> experimentDefinition = hyperparametersSensitivityConfiguration.getDefinitionForAllExperiments();

    for (Map.Entry<String, List<String>> experimentConfiguration : experimentParameters.entrySet()) {

      Path outputDir = originalOutputDir.resolve(experimentConfiguration.getKey());
      Path experimentDatasetPathFolder = outputDir.resolve(EXPERIMENT_TRAINING_SET_FOLDER);
      Files.createDirectories(experimentDatasetPathFolder);
      // Every experiment trains on the complete input directory, so only the hyperparameters
      // differ between experiments.
      FileUtils.copyDirectory(originalInputDir.toFile(), experimentDatasetPathFolder.toFile());

      List<String> hpoArguments = experimentConfiguration.getValue();
      // A fresh copy per experiment keeps one experiment's arguments from carrying into the next,
      // and the map returned by getParameters is never written to.
      Map<String, Object> experimentParams = new HashMap<>(originalParameters);
      experimentParams.put("trainingArguments", hpoArguments);
      // Only the key's presence is checked, not its value, so even a rebalanceTrainingSet entry
      // set to false gets the same argument list as balancedTrainingArguments.
      if (experimentParams.containsKey("rebalanceTrainingSet")) {
        experimentParams.put("balancedTrainingArguments", hpoArguments);
      }
      // The fold count comes from the hyperparameters configuration and is the same for every
      // experiment.
      experimentParams.put("fullEvalNumFolds", hyperparametersSensitivityConfiguration.getNumberOfFolds());
      experimentParams.put("executionProfile", ExecutionProfile.DEBUG.name());
      experimentParams.put("trainingSetPrepared", true);
      LocalTrainingConfiguration experimentLocalTrainingConfiguration = LocalTrainingConfiguration
          .builder()
          .inputDir(experimentDatasetPathFolder)
          .outputDir(outputDir)
          .fields(fields)
          .parameters(experimentParams)
          .build();
      ModelRunner.run(modelClass, experimentLocalTrainingConfiguration);

      // Written after training returns, giving one description file per experiment folder.
      FileUtils.write(outputDir.resolve(EXPERIMENT_DESCRIPTION_FILE_NAME).toFile(), experimentDefinition.get(experimentConfiguration.getKey()), StandardCharsets.UTF_8.name());
    }

    calculateBootstrappingStatistics();
  }

  @Override
  protected void calculateClassificationBootstrappingExperimentStatistics() throws IOException {
    Path experimentsPath = sensitivityAnalysisConfiguration.getOutputDir();
    HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration = sensitivityAnalysisConfiguration.getHyperparametersConfiguration();
    Double confidentialInterval = sensitivityAnalysisConfiguration.getConfidenceInterval();

    HyperparametersSensitivityStatisticsCalculator sensitivityStatisticsCalculator = new HyperparametersSensitivityStatisticsCalculator();
    sensitivityStatisticsCalculator.calculateClassificationAndSave(experimentsPath, hyperparametersSensitivityConfiguration, confidentialInterval);
  }

  @Override
  protected void calculateIeBootstrappingExperimentStatistics() throws IOException {
    Path experimentsPath = sensitivityAnalysisConfiguration.getOutputDir();
    HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration = sensitivityAnalysisConfiguration.getHyperparametersConfiguration();
    double confidentialInterval = sensitivityAnalysisConfiguration.getConfidenceInterval();
    List<FieldInfo> fieldsInfo = sensitivityAnalysisConfiguration.getFields();
    // Field codes are flattened from the configured fields, which the IE calculator needs and the
    // classification path does not.
    List<String> fieldsCode = getFieldCodes(fieldsInfo);
    HyperparametersSensitivityStatisticsCalculator sensitivityStatisticsCalculator = new HyperparametersSensitivityStatisticsCalculator();

    sensitivityStatisticsCalculator.calculateIeAndSave(experimentsPath, hyperparametersSensitivityConfiguration, confidentialInterval, fieldsCode);
  }

}
