/*
 * Builds the experiment plan for a sensitivity analysis and writes it to the output folder as two
 * JSON files: the per-experiment configuration and a per-experiment description. The hypermodel
 * named by class turns the training parameters into configuration data. The sensitivity type then
 * chooses the generator: dataset plans depend on the number of visible files in the training set,
 * while hyperparameter plans need only the configuration. IeSensitivityStatisticsCalculationTask
 * later reads the description file to label each experiment's statistics.
 */
package com.dorsadex.automl.search.sensitivity;

import com.dorsadex.automl.model.info.SensitivityAnalysisType;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensitivityExperimentsGenerationTask extends BaseTask
{

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PARAM_WORKING_FOLDER = "workingFolder";
    /**
     * Resolved against the "workingFolder" training parameter.
     */
    public static final String TRAINING_SET_FOLDER = "input/training-set";

    public static final String PARAM_OUTPUT_PATH = "outputPath";
    public static final String PARAM_HYPERMODEL_CLASS = "hyperModelClass";
    public static final String PARAM_TRAINING_PARAMS_JSON = "trainingParamsJson";
    public static final String PARAM_SENSITIVITY_TYPE = "sensitivityType";

    public static final String EXPERIMENTS_CONFIG_OUTPUT_FILE = "experiments_configuration.json";
    /**
     * Shared with IeSensitivityStatisticsCalculationTask, which reads this file from its input
     * path; both tasks must point at the same folder.
     */
    public static final String EXPERIMENTS_DEFINITION_OUTPUT_FILE = "experiments_description.json";

    /**
     * The experiments base folder.
     */
    @Parameter(PARAM_OUTPUT_PATH)
    private String outputPath;

    /**
     * Class name of the Hypermodel used in training job
     */
    @Parameter(PARAM_HYPERMODEL_CLASS)
    private String hypermodelClass;

    /**
     *  Parameters of training for current job.
     */
    @Parameter(PARAM_TRAINING_PARAMS_JSON)
    private String trainingParamsJson;

    /**
     *  Type of sensitivity analysis
     */
    @Parameter(PARAM_SENSITIVITY_TYPE)
    private String sensitivityType;

    @Override
    public void execute()
    {
        try {
            // Initialize Hypermodel
            Hypermodel hypermodel = (Hypermodel) Class.forName(hypermodelClass).getConstructor()
                    .newInstance();

            // Unlike the statistics task, valueOf runs inside the try here, so an unknown type
            // name is logged and rethrown as SdkException.
            Map<String, Object> params = GsonUtils.GSON.fromJson(this.trainingParamsJson, GsonUtils.TYPE_MAP_STRING_OBJECT);
            SensitivityAnalysisType sensitivityAnalysisType = SensitivityAnalysisType.valueOf(this.sensitivityType);
            ConfigurationData configurationData = hypermodel.getFixedConfigurationData(params);

            // Typed as Object because the two branches produce different map shapes; if neither
            // branch matches, empty maps are what gets saved.
            Object experimentsConfigurationMap = new HashMap<>();
            Object experimentsDescriptionMap = new HashMap<>();

            if (sensitivityAnalysisType == SensitivityAnalysisType.DATA_SET) {
                // If "workingFolder" is missing, File treats the null parent as absent and this
                // resolves to input/training-set under the process's current directory.
                File trainingSetFolder = new File((String) params.get(PARAM_WORKING_FOLDER), TRAINING_SET_FOLDER);
                if (!trainingSetFolder.exists()) {
                    // Fallback when the standard layout is absent; a missing "trainingSetFolder"
                    // parameter gives a null path, so the File constructor throws
                    // NullPointerException, which is wrapped below.
                    trainingSetFolder = new File((String) params.get("trainingSetFolder"));
                }

                // Hidden files and hidden directories are skipped, so they do not count toward the
                // training-set size.
                AutoMlFileUtils.FileAndDirIOFilters fileFilter = AutoMlFileUtils.FileAndDirIOFilters.fileAndDirFilters(HiddenFileFilter.VISIBLE,
                        HiddenFileFilter.VISIBLE);
                Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
                // Only the count is used: a folder with 200 visible files gives trainingSetSize
                // 200, which sizes the dataset experiments.
                final int trainingSetSize = new ArrayList<>(AutoMlFileUtils.listFiles(
                        trainingSetFolder, fileFilter, seed)).size();

                DatasetSensitivityConfiguration dataSetSensitivityConfiguration =
                        configurationData.getDataSetSensitivityAnalysisConfiguration();
                Map<String, Map<String, Integer>> experimentToConfiguration = dataSetSensitivityConfiguration.generateExperimentsConfigurationMap(trainingSetSize);
                experimentsConfigurationMap = experimentToConfiguration;
                // Descriptions are derived from the generated configuration map, so the two output
                // files describe the same experiments.
                experimentsDescriptionMap = dataSetSensitivityConfiguration.getDefinitionForAllExperiments(experimentToConfiguration);
            }
            else if (sensitivityAnalysisType == SensitivityAnalysisType.HYPERPARAMETERS) {
                HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration =
                        configurationData.getHyperparametersAnalysisConfiguration();
                experimentsConfigurationMap = hyperparametersSensitivityConfiguration.generateExperimentsConfigurationMap();
                experimentsDescriptionMap = hyperparametersSensitivityConfiguration.getDefinitionForAllExperiments();
            }

            // Both files are written directly under outputPath, which must match the input path
            // later given to the statistics task.
            CommonUtils.saveToJsonFile(experimentsConfigurationMap, Paths.get(outputPath, EXPERIMENTS_CONFIG_OUTPUT_FILE));
            CommonUtils.saveToJsonFile(experimentsDescriptionMap, Paths.get(outputPath, EXPERIMENTS_DEFINITION_OUTPUT_FILE));

        }
        catch (Exception e) {
            logger.error("Error generating sensitivity experiments", e);
            throw new SdkException(e);
        }
    }

    public static class Descriptor extends TaskDescriptor<SensitivityExperimentsGenerationTask>
    {

        public Descriptor()
        {
            super(SensitivityExperimentsGenerationTask.class);
        }

        public Descriptor outputPath(final String outputPath)
        {
            return (Descriptor) parameter(PARAM_OUTPUT_PATH, outputPath);
        }

        public Descriptor hypermodelClass(final String hypermodelClass)
        {
            return (Descriptor) parameter(PARAM_HYPERMODEL_CLASS, hypermodelClass);
        }

        public Descriptor trainingParams(final String trainingParams)
        {
            return (Descriptor) parameter(PARAM_TRAINING_PARAMS_JSON, trainingParams);
        }

        public Descriptor sensitivityType(final String sensitivityType)
        {
            return (Descriptor) parameter(PARAM_SENSITIVITY_TYPE, sensitivityType);
        }
    }
}
