/*
 * Scores one hyperparameter combination for a machine-learning algorithm and appends the result to
 * a shared CSV file. execute reads the experiment configuration from the task parameters and puts
 * the fixed "trainingArguments" in front of the whitespace-split combination. It then asks the
 * subclass for an estimator through createAlgorithmParamEstimator, takes its score, and writes one
 * row holding the fold number, the raw combination string and the score. Subclasses choose the
 * estimator, and can use getFixedConfigurationData to build the classifier setup from a
 * reflectively created Hypermodel.
 */
package com.dorsadex.automl.search.hpo;

import com.google.common.collect.ImmutableList;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Algorithm parameters estimation task. Accepts one algorithm hyperparameter combination
 * {@link #hpoAlgorithmParams} and scores it with an {@link AlgorithmParamEstimator}.
 * Results of the estimation are appended to CSV file {@link #statisticsFileName}. Format of the written results is
 * foldNumber algorithmParams score
 */

public abstract class EstimateAlgorithmParamTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String MODEL_FOLDER_PARAM = "modelFolder";
    private static final String HPO_ALGORITHM_STRING_PARAM = "algorithmParamCombination";
    private static final String HPO_ML_ALGORITHM_STATISTICS_FILE_NAME_PARAM = "hpoMlAlgorithmStatisticsFileName";
    /**
     * Runs of any whitespace count as one separator, so "-c  1.0\t-e 0.01" splits into four
     * tokens.
     */
    private static final String PARAMETER_SEPARATOR_REGEX = "\\s+";
    private static final String TRAIN_MODEL_FOLDER_PARAM = "trainModelFolder";
    private static final String TEST_FEATURES_FILE_PARAM = "testFeaturesFolder";

    @Parameter(MODEL_FOLDER_PARAM)
    protected String modelFolder;

    @Parameter(TRAIN_MODEL_FOLDER_PARAM)
    protected String trainModelFolder;

    @Parameter(TEST_FEATURES_FILE_PARAM)
    protected String testFeaturesFile;

    @Parameter(HPO_ALGORITHM_STRING_PARAM)
    protected String hpoAlgorithmParams;

    @Parameter(HPO_ML_ALGORITHM_STATISTICS_FILE_NAME_PARAM)
    protected String statisticsFileName;

    @Override
    public void execute() {
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
        // The parameter list and the configuration lookups run before the try block below, so an
        // exception from them leaves execute instead of being logged.
        List<String> algorithmParams = combineAlgorithmParams();
        AlgorithmEstimatorConfiguration estimatorConfiguration = new AlgorithmEstimatorConfiguration(algorithmParams,
                                                                                                     Paths.get(trainModelFolder),
                                                                                                     Paths.get(testFeaturesFile));
        // Any failure while creating or scoring is only logged, so a failing combination adds no
        // CSV row and stops nothing else.
        try {
            AlgorithmParamEstimator estimator = createAlgorithmParamEstimator(mlConfig, estimatorConfiguration);
            double rate = estimator.score();
            writeHpoParamStatistics(rate);
        } catch (Exception ex) {
            logger.warn("Algorithm HPO cannot be performed with params={}", hpoAlgorithmParams, ex);
        }
    }

    /**
     * Only called from execute, after the fixed and HPO arguments are merged and the train and
     * test paths are set in the configuration.
     */
    protected abstract AlgorithmParamEstimator createAlgorithmParamEstimator(IMlConfig mlConfig,
                                                                             AlgorithmEstimatorConfiguration estimatorConfiguration) throws Exception;

    /**
     * Each call reads "hyperModelClass" from params and builds a new Hypermodel through its public
     * no-argument constructor. A missing class or constructor surfaces as a reflection exception,
     * which execute catches and logs.
     */
    protected ConfigurationData getFixedConfigurationData() throws Exception {
        String hyperModelClass = (String) params.get("hyperModelClass");
        Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).getConstructor().newInstance();
        return hypermodel.getFixedConfigurationData(params);
    }

    private List<String> combineAlgorithmParams() {
        List<String> algorithmParams = getAlgorithmParameters();
        // String.split keeps a leading empty token when the string starts with whitespace, so " -c
        // 1" gives "", "-c", "1".
        List<String> hpoParams = Arrays.asList(hpoAlgorithmParams.split(PARAMETER_SEPARATOR_REGEX));
        // Fixed training arguments always come before the HPO ones, and duplicates are kept rather
        // than merged.
        return Stream.concat(algorithmParams.stream(), hpoParams.stream()).collect(Collectors.toList());
    }

    private List<String> getAlgorithmParameters() {
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        // A missing key gives an empty list. The cast is unchecked, so a non-list value fails
        // here, outside the try block in execute.
        return (List<String>) configuration.getOrDefault("trainingArguments", Collections.emptyList());
    }

    private void writeHpoParamStatistics(double rate) {
        final Path statisticsFile = Paths.get(statisticsFileName);

        // CREATE with APPEND makes the first write create the file and later runs add rows, so
        // results from every fold and combination build up in one file.
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(statisticsFile,
                                                                         StandardCharsets.UTF_8,
                                                                         StandardOpenOption.CREATE,
                                                                         StandardOpenOption.APPEND),
                                                 CSVFormat.RFC4180)) {
            // String.valueOf turns a missing "foldNum" into the text "null" rather than failing.
            // The combination is written as the original unsplit string, so it can be compared
            // with the input.
            printer.printRecord(ImmutableList.of(String.valueOf(params.get("foldNum")), hpoAlgorithmParams,
                                                 Double.toString(rate)));
        } catch (IOException e) {
            logger.warn("HPO selection algorithm results cannot be written to file={} for hpoAlgorithmParams={}",
                        statisticsFileName, hpoAlgorithmParams);
        }
    }

    /**
     * The self-referencing type parameter D lets each builder method return the subclass
     * descriptor, so subclass-specific setters can still be chained after these calls.
     */
    public static class Descriptor<D extends Descriptor> extends TaskDescriptor<EstimateAlgorithmParamTask> {

        public Descriptor(Class clazz) {
            super(clazz);
        }

        public D parameter(String parameter, String value) {
            // The unchecked cast assumes D is the runtime class of this descriptor, which holds
            // when subclasses bind D to themselves.
            return (D) super.parameter(parameter, value);
        }

        public D modelFolder(String modelFolder) {
            return parameter(MODEL_FOLDER_PARAM, modelFolder);
        }

        public D algorithmParamsCombination(String algorithmParamCombination) {
            return parameter(HPO_ALGORITHM_STRING_PARAM, algorithmParamCombination);
        }

        public D statisticsFileName(String statisticsFileName) {
            return parameter(HPO_ML_ALGORITHM_STATISTICS_FILE_NAME_PARAM, statisticsFileName);
        }

        public D trainModelFolderName(String trainModelFolderName) {
            return parameter(TRAIN_MODEL_FOLDER_PARAM, trainModelFolderName);
        }

        public D testFeaturesFileName(String testFeaturesFileName) {
            return parameter(TEST_FEATURES_FILE_PARAM, testFeaturesFileName);
        }
    }
}
