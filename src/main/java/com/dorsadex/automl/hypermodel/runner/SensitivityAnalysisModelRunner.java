/*
 * Routes a local training run into dataset or hyperparameter sensitivity analysis. It reads the
 * analysis type and confidence interval from the parameters and asks a fresh model instance for
 * its fixed configuration data, which holds the per-type sensitivity settings. A requested type
 * that the model gives no settings for is rejected. Otherwise it builds a
 * SensitivityAnalysisConfiguration from the training configuration and hands it to the matching
 * runner. The parameters passed on are a copy without sensitivityAnalysisType, the key ModelRunner
 * uses to route runs here.
 */
package com.dorsadex.automl.hypermodel.runner;

import com.dorsadex.automl.hypermodel.runner.sensitivity.DataSetSensitivityModelRunner;
import com.dorsadex.automl.hypermodel.runner.sensitivity.HyperparameterSensitivityModelRunner;
import com.dorsadex.automl.model.info.SensitivityAnalysisType;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;
import com.dorsadex.vds.sdk.run.config.SensitivityAnalysisConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SensitivityAnalysisModelRunner {

  public void run(Class<? extends Hypermodel> modelClass, LocalTrainingConfiguration configuration) throws Exception {
    // The casts require an enum and a Double; a missing confidenceInterval yields null, which is
    // passed on as is.
    SensitivityAnalysisType sensitivityType = (SensitivityAnalysisType) configuration.getParameters().get("sensitivityAnalysisType");
    Double confidenceInterval = (Double) configuration.getParameters().get("confidenceInterval");

    // A new instance is created only to derive configuration data from the current parameters;
    // newInstance needs a no-argument constructor.
    ConfigurationData configurationData = modelClass.newInstance().getFixedConfigurationData(configuration.getParameters());
    DatasetSensitivityConfiguration dataSetSensitivityConfiguration = configurationData.getDataSetSensitivityAnalysisConfiguration();
    HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration = configurationData.getHyperparametersAnalysisConfiguration();

    // Only the settings for the requested type must exist; the other type's settings may be null.
    if (sensitivityType == SensitivityAnalysisType.DATA_SET && Objects.isNull(dataSetSensitivityConfiguration)) {
      throw new UnsupportedOperationException("This model doesn't support dataset sensitivity analysis");
    }
    if (sensitivityType == SensitivityAnalysisType.HYPERPARAMETERS && Objects.isNull(hyperparametersSensitivityConfiguration)) {
      throw new UnsupportedOperationException("This model doesn't support hyperparameters sensitivity analysis");
    }

    // A copy is made so removing the key leaves the caller's parameter map unchanged.
    Map<String, Object> parametersForSubRuns = new HashMap<>(configuration.getParameters());
    parametersForSubRuns.remove("sensitivityAnalysisType");

    // The dataset branch also passes the test set dir, which the hyperparameter branch does not
    // set.
    if (sensitivityType == SensitivityAnalysisType.DATA_SET) {
      SensitivityAnalysisConfiguration sensitivityConfiguration = new SensitivityAnalysisConfiguration.Builder()
              .dataSetConfiguration(dataSetSensitivityConfiguration)
              .confidenceInterval(confidenceInterval)
              .inputDir(configuration.getInputDir())
              .outputDir(configuration.getOutputDir())
              .id(configuration.getId())
              .fields(configuration.getFields())
              .parameters(parametersForSubRuns)
              .testSetDir(configuration.getTestSetDir())
              .build();
      DataSetSensitivityModelRunner dataSetSensitivityModelRunner =
              new DataSetSensitivityModelRunner(modelClass, sensitivityConfiguration);
      dataSetSensitivityModelRunner.run();
    } else if (sensitivityType == SensitivityAnalysisType.HYPERPARAMETERS) {
      SensitivityAnalysisConfiguration sensitivityConfiguration = new SensitivityAnalysisConfiguration.Builder()
              .hyperparameterConfiguration(hyperparametersSensitivityConfiguration)
              .confidenceInterval(confidenceInterval)
              .inputDir(configuration.getInputDir())
              .outputDir(configuration.getOutputDir())
              .id(configuration.getId())
              .fields(configuration.getFields())
              .parameters(parametersForSubRuns)
              .build();
      HyperparameterSensitivityModelRunner hyperparameterSensitivityModelRunner =
              new HyperparameterSensitivityModelRunner(modelClass, sensitivityConfiguration);
      hyperparameterSensitivityModelRunner.run();
    }
  }

}
