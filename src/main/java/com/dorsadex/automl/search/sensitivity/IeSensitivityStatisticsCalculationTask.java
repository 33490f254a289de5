/*
 * Computes bootstrapping sensitivity statistics for each extracted field across every experiment
 * folder under the input path, and writes one summary per field. init parses the
 * training-parameters JSON to get the confidence interval, an optional random seed and the field
 * codes, then creates a folder per field under "bootstrapping". execute builds configuration data
 * from the named hypermodel and reads the experiment descriptions that
 * SensitivityExperimentsGenerationTask wrote. For each field and each experiment it then picks a
 * dataset or hyperparameters calculator by sensitivity type. init must run first, because execute
 * relies on the paths, fields, seed and confidence interval it sets.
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
import com.dorsadex.vds.nlp.statistics.sensitivity.BaseSensitivityStatisticsCalculator.ExperimentStatistics;
import com.dorsadex.vds.nlp.statistics.sensitivity.BaseSensitivityStatisticsCalculator.FinalSensitivityStatisticsRecord;
import com.dorsadex.vds.nlp.statistics.sensitivity.BaseSensitivityStatisticsCalculator.ModelSensitivityStatistics;
import com.dorsadex.vds.nlp.statistics.sensitivity.DatasetSensitivityStatisticsCalculator;
import com.dorsadex.vds.nlp.statistics.sensitivity.HyperparametersSensitivityStatisticsCalculator;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class IeSensitivityStatisticsCalculationTask extends BaseTask{

    public static final String PARAM_INPUT_PATH = "inputPath";
    public static final String PARAM_SENSITIVITY_TYPE = "sensitivityType";
    public static final String PARAM_HYPERMODEL_CLASS = "hyperModelClass";
    public static final String PARAM_TRAINING_PARAMS_JSON = "trainingParamsJson";
    public static final String PARAM_CONFIDENCE_INTERVAL = "confidenceInterval";
    public static final String PARAM_FIELDS_LIST = "fields";

    /**
     * Used when the training parameters hold nothing under "confidenceInterval" that getAsDouble
     * can turn into a number.
     */
    public static final double DEFAULT_CONFIDENCE_INTERVAL = 0.95;

    /**
     * The base folder with all the experiments data.
     */
    @Parameter(PARAM_INPUT_PATH)
    private String inputPath;

    /**
     * Class name of the Hypermodel used in training job
     */
    @Parameter(PARAM_HYPERMODEL_CLASS)
    private String hypermodelClass;

    /**
     * Must be the exact name of a SensitivityAnalysisType constant; any other string makes valueOf
     * in execute throw IllegalArgumentException outside the try block, so it is not wrapped in
     * SdkException.
     */
    @Parameter(PARAM_SENSITIVITY_TYPE)
    private String sensitivityType;

    /**
     *  Parameters of training for current job.
     */
    @Parameter(PARAM_TRAINING_PARAMS_JSON)
    private String trainingParamsJson;

    /**
     * Folder inside the input path where per-field statistics are saved.
     */
    private Path bootstrappingFolder;
    /**
     * The input path itself; the descriptions file and the experiment subfolders are both read
     * from here.
     */
    private Path experimentsPath;

    /**
     * A HashSet, so duplicate codes collapse and the order in which fields are processed is
     * unspecified.
     */
    private Set<String> fields;
    double confidenceInterval;
    /**
     * Stays null when "randomSeed" is absent; only the hyperparameters calculator receives it.
     */
    private Long seed;


    @Override
    public void init(Map<String, Object> params) throws Exception
    {
        super.init(params);
        experimentsPath = Paths.get(inputPath);
        // Results for field X go to <inputPath>/bootstrapping/X.
        bootstrappingFolder = experimentsPath.resolve("bootstrapping");

        Map<String, Object> parameters = GsonUtils.GSON.fromJson(trainingParamsJson, GsonUtils.TYPE_MAP_STRING_OBJECT);

        confidenceInterval = ParameterConvertionUtils
                .getAsDouble(parameters.get(PARAM_CONFIDENCE_INTERVAL)).orElse(DEFAULT_CONFIDENCE_INTERVAL);
        seed = ParameterConvertionUtils.getAsLong(parameters.get("randomSeed")).orElse(null);

        // The fields list must be stored as a JSON string inside the training parameters; the cast
        // throws ClassCastException if it is a nested object.
        List<FieldInfo> fieldInfos = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson((String) parameters.get(PARAM_FIELDS_LIST)));
        fields = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fieldInfos));

        // Each per-field folder is created up front so the later save has a directory to write
        // into; forceMkdir also creates missing parents and accepts folders that already exist.
        for (String field : fields) {
            FileUtils.forceMkdir(bootstrappingFolder.resolve(field).toFile());
        }
    }

    @Override
    public void execute()
    {
        SensitivityAnalysisType sensitivityAnalysisType = SensitivityAnalysisType.valueOf(sensitivityType);

        try {
            // Class.newInstance needs an accessible no-argument constructor on the named class.
            Hypermodel hypermodel = (Hypermodel) Class.forName(hypermodelClass).newInstance();
            // Passes the task parameters inherited from BaseTask, not the map parsed from the
            // training-parameters JSON in init.
            ConfigurationData configurationData = hypermodel.getFixedConfigurationData(params);

            // Keys are experiment folder names, matched against each experiment path's file name
            // below.
            Map<String, String> descriptions = readExperimentsDescription(experimentsPath);
            List<Path> experimentsPaths = BaseSensitivityStatisticsCalculator.getExperimentsPaths(experimentsPath);

            // Fields form the outer loop, so every experiment folder is read again for each field;
            // with 3 fields and 10 experiments there are 30 calculations and 3 saved files.
            for (String field : fields) {
                List<FinalSensitivityStatisticsRecord> finalSensitivityStatisticsRecords = new ArrayList<>();

                for (Path experimentPath : experimentsPaths) {
                    String experimentName = experimentPath.getFileName().toString();
                    final ModelSensitivityStatistics sensitivityStatistics =
                            calculateExperimentStatistics(experimentPath, configurationData, field, sensitivityAnalysisType);

                    // A folder name with no entry in the descriptions file yields a null
                    // description in the record.
                    finalSensitivityStatisticsRecords.add(new FinalSensitivityStatisticsRecord(experimentName, descriptions.get(experimentName), sensitivityStatistics));
                }

                BaseSensitivityStatisticsCalculator.saveSensitivityFinalStatistics(bootstrappingFolder.resolve(field), finalSensitivityStatisticsRecords);
            }
        } catch (Exception e) {
            // Any failure, including a bad class name or an I/O error, stops the whole run; files
            // saved for earlier fields remain.
            throw new SdkException(e);
        }
    }

    private static Map<String, String> readExperimentsDescription(Path descriptionsPath) throws IOException {
        String json = FileUtils.readFileToString(descriptionsPath.resolve(SensitivityExperimentsGenerationTask.EXPERIMENTS_DEFINITION_OUTPUT_FILE).toFile(), StandardCharsets.UTF_8);
        return GsonUtils.GSON.fromJson(json, HashMap.class);
    }

    /**
     * Returns null when the type is neither DATA_SET nor HYPERPARAMETERS.
     */
    private ModelSensitivityStatistics calculateExperimentStatistics(Path experimentPath,
                                                                     ConfigurationData configurationData,
                                                                     String field, SensitivityAnalysisType sensitivityAnalysisType) {
        ModelSensitivityStatistics sensitivityStatistics = null;

        if (sensitivityAnalysisType == SensitivityAnalysisType.DATA_SET) {
            DatasetSensitivityConfiguration dataSetSensitivityConfiguration = configurationData.getDataSetSensitivityAnalysisConfiguration();
            DatasetSensitivityStatisticsCalculator datasetSensitivityStatisticsCalculator = new DatasetSensitivityStatisticsCalculator();

            List<ExperimentStatistics> experimentStatistics =
                    datasetSensitivityStatisticsCalculator.getIeExperimentStatistics(experimentPath, dataSetSensitivityConfiguration, field);
            // Both branches follow the same two steps: gather per-run statistics for the field,
            // then reduce them to bootstrapping statistics at the configured confidence interval.
            sensitivityStatistics = datasetSensitivityStatisticsCalculator.calculateFinalBootstrappingStatistics(experimentStatistics, confidenceInterval);
        }
        else if (sensitivityAnalysisType == SensitivityAnalysisType.HYPERPARAMETERS) {
            HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration = configurationData.getHyperparametersAnalysisConfiguration();
            HyperparametersSensitivityStatisticsCalculator hyperparametersSensitivityStatisticsCalculator =
                    new HyperparametersSensitivityStatisticsCalculator(seed);

            List<ExperimentStatistics> experimentStatistics =
                    hyperparametersSensitivityStatisticsCalculator.getIeExperimentStatistics(experimentPath, hyperparametersSensitivityConfiguration, field);
            sensitivityStatistics = hyperparametersSensitivityStatisticsCalculator.calculateFinalBootstrappingStatistics(experimentStatistics, confidenceInterval);
        }

        return sensitivityStatistics;
    }


    public static class Descriptor extends TaskDescriptor<IeSensitivityStatisticsCalculationTask> {

        public Descriptor()
        {
            super(IeSensitivityStatisticsCalculationTask.class);
        }

        public Descriptor inputPath(final String inputtPath)
        {
            return (Descriptor) parameter(PARAM_INPUT_PATH, inputtPath);
        }

        public Descriptor hypermodelClass(final String hypermodelClass)
        {
            return (Descriptor) parameter(PARAM_HYPERMODEL_CLASS, hypermodelClass);
        }

        public Descriptor sensitivityType(final String sensitivityType)
        {
            return (Descriptor) parameter(PARAM_SENSITIVITY_TYPE, sensitivityType);
        }

        public Descriptor trainingParams(final String trainingParams)
        {
            return (Descriptor) parameter(PARAM_TRAINING_PARAMS_JSON, trainingParams);
        }
    }

}
