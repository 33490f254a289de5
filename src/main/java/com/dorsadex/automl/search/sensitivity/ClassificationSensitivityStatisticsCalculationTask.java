/*
 * Computes bootstrapped sensitivity statistics for every experiment folder under inputPath and
 * saves the combined results into its bootstrapping subfolder. sensitivityType chooses between
 * dataset and hyperparameter analysis. A hypermodel, created by class name, supplies the fixed
 * configuration data that each calculator needs. trainingParamsJson supplies the confidence
 * interval and, for hyperparameter analysis, the random seed. Each experiment's result is paired
 * with its description from experiments_description.json. init must run first, since it sets the
 * paths and creates the output folder.
 */
package com.dorsadex.automl.search.sensitivity;

import com.dorsadex.automl.model.info.SensitivityAnalysisType;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.statistics.sensitivity.BaseSensitivityStatisticsCalculator;
import com.dorsadex.vds.nlp.statistics.sensitivity.DatasetSensitivityStatisticsCalculator;
import com.dorsadex.vds.nlp.statistics.sensitivity.HyperparametersSensitivityStatisticsCalculator;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ClassificationSensitivityStatisticsCalculationTask extends BaseTask {

    public static final String PARAM_INPUT_PATH = "inputPath";
    public static final String PARAM_SENSITIVITY_TYPE = "sensitivityType";
    public static final String PARAM_HYPERMODEL_CLASS = "hyperModelClass";
    public static final String PARAM_TRAINING_PARAMS_JSON = "trainingParamsJson";
    /**
     * This default applies when trainingParamsJson has no usable "confidenceInterval" value.
     */
    public static final double DEFAULT_CONFIDENCE_INTERVAL = 0.95d;

    @Parameter(PARAM_INPUT_PATH)
    private String inputPath;

    @Parameter(PARAM_HYPERMODEL_CLASS)
    private String hypermodelClass;

    @Parameter(PARAM_SENSITIVITY_TYPE)
    private String sensitivityType;

    @Parameter(PARAM_TRAINING_PARAMS_JSON)
    private String trainingParamsJson;

    private Path bootstrappingFolder;
    private Path experimentsPath;

    /**
     * forceMkdir creates any missing parents and throws an IOException if a plain file already
     * sits at the bootstrapping path.
     */
    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        experimentsPath = Paths.get(inputPath);
        bootstrappingFolder = experimentsPath.resolve("bootstrapping");
        FileUtils.forceMkdir(bootstrappingFolder.toFile());
    }

    public void execute() {
        // valueOf runs outside the try block, so an unknown or null type name throws directly and
        // is not wrapped in SdkException.
        SensitivityAnalysisType sensitivityAnalysisType = SensitivityAnalysisType.valueOf(sensitivityType);
        try {
            // The class must have an accessible no-argument constructor. The whole inherited
            // params map is passed to build the fixed configuration data.
            Hypermodel hypermodel = (Hypermodel) Class.forName(hypermodelClass).newInstance();
            ConfigurationData configurationData = hypermodel.getFixedConfigurationData(params);

            // The descriptions are keyed by experiment folder name; a folder missing from the file
            // gets a null description in its record.
            Map<String, String> descriptions = readExperimentsDescription(experimentsPath);

            List<Path> experimentsPaths = BaseSensitivityStatisticsCalculator.getExperimentsPaths(experimentsPath);
            List<BaseSensitivityStatisticsCalculator.FinalSensitivityStatisticsRecord> finalSensitivityStatisticsRecords = new ArrayList<>();
            for (Path experimentPath: experimentsPaths) {
                BaseSensitivityStatisticsCalculator.ModelSensitivityStatistics sensitivityStatistics = calculateExperimentStatistics(
                        experimentPath, configurationData, sensitivityAnalysisType);

                // The last element of the path serves both as the record name and as the key into
                // the descriptions.
                String experimentName = experimentPath.getFileName().toString();
                finalSensitivityStatisticsRecords.add(new BaseSensitivityStatisticsCalculator.FinalSensitivityStatisticsRecord(
                        experimentName,
                        descriptions.get(experimentName),
                        sensitivityStatistics
                ));
            }

            BaseSensitivityStatisticsCalculator.saveSensitivityFinalStatistics(bootstrappingFolder, finalSensitivityStatisticsRecords);

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * trainingParamsJson is parsed again on each call, once per experiment. The type decides which
     * calculator runs and which part of configurationData it reads. A type other than DATA_SET or
     * HYPERPARAMETERS leaves the result null, and that null is stored in the final record.
     */
    private BaseSensitivityStatisticsCalculator.ModelSensitivityStatistics calculateExperimentStatistics(Path experimentPath,
                                                                                                         ConfigurationData configurationData,
                                                                                                         SensitivityAnalysisType sensitivityAnalysisType) {
        BaseSensitivityStatisticsCalculator.ModelSensitivityStatistics sensitivityStatistics = null;
        Map<String, Object> parameters = (Map<String, Object>) GsonUtils.GSON.fromJson(trainingParamsJson,
                GsonUtils.TYPE_MAP_STRING_OBJECT);
        // The value is taken as a double when "confidenceInterval" is present. If the key is
        // absent, the result is 0.95.
        double confidenceInterval = ParameterConvertionUtils
                .getAsDouble(parameters.get("confidenceInterval")).orElse(DEFAULT_CONFIDENCE_INTERVAL);
        if (sensitivityAnalysisType == SensitivityAnalysisType.DATA_SET) {
            DatasetSensitivityConfiguration dataSetSensitivityConfiguration = configurationData.getDataSetSensitivityAnalysisConfiguration();
            DatasetSensitivityStatisticsCalculator datasetSensitivityStatisticsCalculator = new DatasetSensitivityStatisticsCalculator();
            List<BaseSensitivityStatisticsCalculator.ExperimentStatistics> experimentStatistics =
                    datasetSensitivityStatisticsCalculator.getClassificationExperimentStatistics(experimentPath, dataSetSensitivityConfiguration);

            sensitivityStatistics = datasetSensitivityStatisticsCalculator.calculateFinalBootstrappingStatistics(
                    experimentStatistics, confidenceInterval
            );
        } else if (sensitivityAnalysisType == SensitivityAnalysisType.HYPERPARAMETERS) {
            HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration =
                    configurationData.getHyperparametersAnalysisConfiguration();

            // An absent "randomSeed" yields a null seed, which is passed to the calculator as it
            // is.
            Long seed = ParameterConvertionUtils.getAsLong(parameters.get("randomSeed")).orElse(null);

            HyperparametersSensitivityStatisticsCalculator hyperparametersSensitivityStatisticsCalculator =
                    new HyperparametersSensitivityStatisticsCalculator(seed);

            List<BaseSensitivityStatisticsCalculator.ExperimentStatistics> experimentStatistics =
                    hyperparametersSensitivityStatisticsCalculator.getClassificationExperimentStatistics(experimentPath, hyperparametersSensitivityConfiguration);
            sensitivityStatistics = hyperparametersSensitivityStatisticsCalculator.calculateFinalBootstrappingStatistics(
                    experimentStatistics, confidenceInterval
            );
        }
        return sensitivityStatistics;
    }

    /**
     * The file is read as UTF-8 and parsed into a raw HashMap, so its values are not checked to be
     * strings. A missing file raises an IOException, which execute wraps in SdkException.
     */
    private static Map<String, String> readExperimentsDescription(Path descriptionsPath) throws IOException {
        String json = FileUtils.readFileToString(descriptionsPath.resolve("experiments_description.json").toFile(), StandardCharsets.UTF_8);
        return GsonUtils.GSON.fromJson(json, HashMap.class);
    }

    /**
     * Each setter stores its value under the PARAM_ constant that the matching annotated field of
     * the task reads.
     */
    public static class Descriptor extends TaskDescriptor<ClassificationSensitivityStatisticsCalculationTask> {

        public Descriptor() {
            super(ClassificationSensitivityStatisticsCalculationTask.class);
        }

        public Descriptor inputPath(String inputPath) {
            return (Descriptor) parameter(PARAM_INPUT_PATH, inputPath);
        }

        public Descriptor hypermodelClass(String hypermodelClass) {
            return (Descriptor) parameter(PARAM_HYPERMODEL_CLASS, hypermodelClass);
        }

        public Descriptor sensitivityType(String sensitivityType) {
            return (Descriptor) parameter(PARAM_SENSITIVITY_TYPE, sensitivityType);
        }

        public Descriptor trainingParams(String trainingParams) {
            return (Descriptor) parameter(PARAM_TRAINING_PARAMS_JSON, trainingParams);
        }
    }
}
