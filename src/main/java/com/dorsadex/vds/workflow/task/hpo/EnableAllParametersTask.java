/*
 * Workflow task that skips a hyperparameter search. It takes every dimension from the hypermodel's
 * configuration provider, enables every value of every resulting variable, and converts that into
 * an ExperimentConfig. The parameters are written to config/parameters.json under outputDir.
 * modelId is recorded as the best experiment, both in process variables and in
 * best-experiment.txt, and the config path is published last. With useFirstTokenizer set, the
 * annotator options are first narrowed to one tokenizer.
 */
package com.dorsadex.vds.workflow.task.hpo;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ExperimentConfig;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParameterConverter;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.TokenAnnotator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnableAllParametersTask extends BaseProcessTask {
    private static final Logger logger = LoggerFactory.getLogger(EnableAllParametersTask.class);

    public static final String PARAM_OUTPUT_DIR = "outputDir";
    public static final String PARAM_MODEL_ID = "modelId";

    public static final String PARAM_USE_FIRST_TOKENIZER = "useFirstTokenizer";

    @Parameter("hyperModelClass")
    private String hyperModelClass;

    @Parameter(PARAM_OUTPUT_DIR)
    private String outputDir;

    /**
     * Also used as the experiment id and the field id that execute publishes.
     */
    @Parameter(PARAM_MODEL_ID)
    private String modelId = "default";

    @Parameter("fields")
    private String fieldInfoJson = FieldInfoJsonUtils.DEFAULT_FIELD_INFO_JSON;

    /**
     * When true, annotator dimensions are narrowed before conversion by selectFirstTokenizer.
     */
    @Parameter(PARAM_USE_FIRST_TOKENIZER)
    private Boolean useFirstTokenizer = true;

    @Override
    public void execute() {
        logger.info("Starting {}[{}]", EnableAllParametersTask.class.getSimpleName(), modelId);
        try {
            ExperimentConfig experimentConfig = getExperimentConfigParameters();

            String configPath = outputDir + "/config/" + "parameters.json";
            JsonSerializationUtil.writeObject(configPath, experimentConfig.getParameters());

            String experimentId = modelId;
            setProcessVariableLocal("bestExperiment", experimentId);
            setProcessVariableLocal("experimentId", experimentId);
            setProcessVariableLocal("fieldId", modelId);

            // The fields variable is published only when a field info JSON other than the default
            // was supplied.
            if (!FieldInfoJsonUtils.DEFAULT_FIELD_INFO_JSON.equals(fieldInfoJson)) {
                setProcessVariableLocal("fields", fieldInfoJson);
            }
            FileUtils.write(new File(outputDir, "best-experiment.txt"), experimentId, StandardCharsets.UTF_8);

            setProcessVariableLocal("experimentConfigurationPath", configPath);
        } catch (Exception e) {
            // Any failure, from building the config to writing files, is rethrown as SdkException
            // tagged with the model id.
            throw new SdkException("Exception occurred in " + EnableAllParametersTask.class.getSimpleName() + "[" + modelId + "]", e);
        }
    }

    private ExperimentConfig getExperimentConfigParameters() throws Exception {
        IConfigurationsProvider configurationProvider = getConfigurationProvider();
        ParameterConverter converter = new ParameterConverter();
        ListMultimap<String, Dimension> dimensions = configurationProvider.getDimensions();
        // Pruning must happen before converter.init, because the converter's variables are derived
        // from these dimensions.
        if (useFirstTokenizer) {
            selectFirstTokenizer(dimensions);
        }

        converter.init(dimensions);

        Map<String, Variable> variables = converter.getVariables();
        // True when the dimensions produce no variables, that is, when there is nothing to choose.
        setProcessVariableLocal("fixedConfiguration", variables.isEmpty());

        // enable every value of every variable
        List<Value> values = variables.values().stream()
                .flatMap(v -> IntStream.range(0, v.getMax() + 1).mapToObj(i -> new Value(v, i)))
                .collect(Collectors.toList());

        // Each variable contributes indices 0 through getMax() inclusive, so a variable with
        // getMax() 2 yields Values 0, 1 and 2.
        Parameters enableAllParameters = new Parameters(values);
        return converter.convert(enableAllParameters);
    }

    // keeps only the first tokenizer among the annotator options of each dimension
    protected void selectFirstTokenizer(ListMultimap<String, Dimension> dimensions) {
        // Only dimensions under "annotators" are touched. Each loses every option except its first
        // TokenAnnotator, so [A, T1, T2] becomes [T1], and a dimension with no tokenizer keeps all
        // its options. The lists are edited in place.
        dimensions.get("annotators")
                .forEach(d -> {
                            Optional<com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter> firstTokenizer =
                                    d.getParameters()
                                            .stream()
                                            .filter(p -> p.getValue() instanceof TokenAnnotator)
                                            .findFirst();

                            firstTokenizer.ifPresent(parameter -> d.getParameters().retainAll(Collections.singleton(parameter)));
                        }
                );
    }

    private IConfigurationsProvider getConfigurationProvider() throws Exception {
        // The class name comes from the params map rather than the hyperModelClass field, and the
        // class needs an accessible no-arg constructor.
        String hyperModelClass = (String) params.get("hyperModelClass");
        Hypermodel hypermodel = (Hypermodel)Class.forName(hyperModelClass).newInstance();
        return hypermodel.getConfigurationsProvider(params);
    }
}
