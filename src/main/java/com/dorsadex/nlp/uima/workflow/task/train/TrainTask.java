/*
 * Trains and packages a classifier in a model folder from a list of training arguments gathered
 * from several sources. execute joins, in this order, the experiment configuration's
 * trainingArguments, the task's own trainingArguments parameter and, when HPO is enabled, the
 * lines of model.hpo.params. train then rewrites that list through TrainArgumentsParser against
 * outcome-lookup.txt, records the result in train_params.txt and hands it to JarClassifierBuilder.
 * A failure in either stage surfaces as an SdkException, except an unreadable HPO file, which only
 * logs a warning and adds nothing.
 */
package com.dorsadex.nlp.uima.workflow.task.train;

import com.dorsadex.mlbridge.ml.classifier.jar.JarClassifierBuilder;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import de.bwaldvogel.liblinear.Linear;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainTask extends BaseTask {

    public static final String PARAM_MODEL_FOLDER = "modelFolder";

    public static final String PARAM_IS_EVAL_MODE = "isEvalMode";
    public static final String PARAM_HPO_ALGORITHM_PARAM_ENABLED = "isHpoEnabled";

    /**
     * Holds the final argument list as written by train, one argument per line.
     */
    public static final String TRAIN_PARAMS_FILE_NAME = "train_params.txt";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Parameter(PARAM_MODEL_FOLDER)
    private String modelFolder;

    /**
     * Initialised to false, so HPO arguments are appended only when the parameter is set to true.
     */
    @Parameter(PARAM_HPO_ALGORITHM_PARAM_ENABLED)
    private boolean hpoAlgorithmParamEnabled = false;

    @Override
    public void execute() {
        try {
            List<String> joinedParams = combineAlgorithmParams();
            train(joinedParams);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * outcome-lookup.txt is opened only when the arguments contain -Name, so the model folder must
     * hold it in that case.
     */
    public void train(List<String> arguments) throws Exception {
        // Switches off liblinear's debug printing globally before training starts.
        Linear.disableDebugOutput();

        File outcomeFile = new File(modelFolder, "outcome-lookup.txt");
        TrainArgumentsParser trainArgumentsParser = new TrainArgumentsParser(arguments, outcomeFile);
        // With -Name present, the -W default and the -wName weights are replaced by one -w<number>
        // <weight> pair per class in the outcome file, and classes without their own weight get
        // the default (1 when no -W is given). For example, -Name -wPerson 2 -W 0.5 with Person=1
        // and Org=2 becomes the pairs -w1 2.0 and -w2 0.5. Without -Name the list comes back
        // unchanged.
        List<String> finalArguments = trainArgumentsParser.parse();

        // write train params
        FileUtils.writeLines(new File(modelFolder, TRAIN_PARAMS_FILE_NAME), finalArguments);

        // run training
        JarClassifierBuilder.trainAndPackage(new File(modelFolder), finalArguments.toArray(new String[0]));
    }

    /**
     * The unchecked cast assumes the configured value is a list of strings; an absent key gives an
     * empty list.
     */
    protected List<String> getAlgorithmParameters(Map<String, Object> params) {
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        return (List<String>) configuration.getOrDefault("trainingArguments", Collections.emptyList());
    }

    /**
     * Combines algorithm params from model configuration and from user provided extra params.
     *
     * <p>
     * If the HPO option is enabled then HPO params are read from HPO params file and appended to the combined
     * params. If the file cannot be read, no HPO params are added.
     *
     * @return algorithm params list.
     */
    private List<String> combineAlgorithmParams() {
        List<String> modelConfigAlgorithmParams = getAlgorithmParameters(params);

        // extra params from user provided parameters
        List<String> extraParams = ParameterConvertionUtils.getAsListOfStrings(params.get("trainingArguments"));

        // Order matters to the parser: a later -W overwrites an earlier one and a repeated -wName
        // replaces the earlier weight, so user arguments win over configured ones.
        List<String> joinedParams = Stream.concat(modelConfigAlgorithmParams.stream(), extraParams.stream())
                .collect(Collectors.toList());


        if (hpoAlgorithmParamEnabled) {
            List<String> hpoParams = readHpoParams();
            // HPO lines come last, so their weights override both earlier sources; each line of
            // the file becomes one argument.
            return Stream.concat(joinedParams.stream(), hpoParams.stream()).collect(Collectors.toList());
        } else {
            return joinedParams;
        }
    }

    /**
     * Returns an empty list rather than failing when model.hpo.params is missing or unreadable, so
     * training goes on with the other arguments.
     */
    private List<String> readHpoParams() {
        File modelBestHpoParamsFile = new File(modelFolder, "model.hpo.params");
        try {
            return FileUtils.readLines(modelBestHpoParamsFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Calculated HPO params cannot be read from file={}", modelBestHpoParamsFile);
            return Collections.emptyList();
        }
    }

    /**
     * Generic so that descriptors for TrainTask subclasses can reuse the same chained setters.
     */
    public static class Descriptor<T extends TrainTask> extends TaskDescriptor<T> {

        public Descriptor() {
            // The unchecked cast only matches when T is TrainTask itself; a subclass passes its
            // own class through the other constructor.
            super((Class<T>) TrainTask.class);
        }

        public Descriptor(Class<T> clazz) {
            super(clazz);
        }

        @Override
        public Descriptor<T> parameter(String name, Object value) {
            return (Descriptor<T>) super.parameter(name, value);
        }

        public Descriptor<T> experimentId(String experimentId) {
            return parameter("experimentId", experimentId);
        }

        public Descriptor<T> modelFolder(String modelFolder) {
            return parameter(PARAM_MODEL_FOLDER, modelFolder);
        }

        public Descriptor<T> hpoAlgorithmParamEnabled(boolean hpoAlgorithmParamEnabled) {
            return parameter(PARAM_HPO_ALGORITHM_PARAM_ENABLED, hpoAlgorithmParamEnabled);
        }
    }
}
