/*
 * Handles a fixed HPO configuration given as a string. isModelFixed reads the string from a file
 * if the file exists and checks that it is valid for the variables built from the configured
 * dimensions. createHpoResult converts its string argument into experiment data with a score of 0.
 * Both steps build a converter for the configured HPO type; only MLP is handled, and any other
 * type ends in IllegalArgumentException.
 */
package com.dorsadex.vds.workflow.task.hpo.util;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ExperimentConfig;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.HpoType;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParamConverterUtil;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParameterConverter;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.MlpParametersConverter;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoConfigurationAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HpoFixedConfigurationUtils {
    private static final Logger logger = LoggerFactory.getLogger(HpoFixedConfigurationUtils.class);

    private HpoFixedConfigurationUtils() {}

    public static boolean isModelFixed(String hpoId, HpoConfigurationAdapter hpoConfiguration, String bestConfigFile) throws IOException {
        String forceBestExperiment = null;
        // A null path or a missing file leaves the config null, so the result is false without
        // checking the HPO type.
        if (bestConfigFile != null && Paths.get(bestConfigFile).toFile().exists()) {
            // The whole file content is read as UTF-8 and passed on without trimming.
            forceBestExperiment = new String(Files.readAllBytes(Paths.get(bestConfigFile)), StandardCharsets.UTF_8);
            logger.info("Fixed configuration for {} was taken from file {}. Config: {}", hpoId, bestConfigFile, forceBestExperiment);
        }
        return validateExperimentConfig(forceBestExperiment, hpoConfiguration);
    }

    public static HpoExperimentData createHpoResult(HpoConfigurationAdapter hpoConfiguration, String bestConfigFile) {
        ParameterConverter converter = createParameterConverter(hpoConfiguration);
        Map<String, Variable> variables = converter.getVariables();
        List<Value> values = ParamConverterUtil.convertKeyToValues(bestConfigFile, variables);
        Parameters parameters = new Parameters(values);
        // The score is fixed at 0.0 rather than taken from a run.
        parameters.setScore(0.0);
        ExperimentConfig experimentConfig = converter.convert(parameters);

        // No iteration is set here, unlike the data built by the experiment initializer.
        return new HpoExperimentData(experimentConfig.getId())
                .setParameters(parameters)
                .setExperimentParameters(experimentConfig.getParameters());
    }

    private static boolean validateExperimentConfig(final String experimentConfig, final HpoConfigurationAdapter hpoConfiguration) {
        if (experimentConfig == null) return false;

        final HpoType hpoType = hpoConfiguration.getHpoType();
        if (HpoType.MLP == hpoType) {
            MlpParametersConverter converter = new MlpParametersConverter();
            converter.init(hpoConfiguration.getDimensions());
            // A fresh converter initialized with the current dimensions supplies the variables the
            // string is checked against.
            return ParamConverterUtil.isValidConfigString(experimentConfig, converter.getVariables());
        }

        throw new IllegalArgumentException("Unknown case for hpo type '" + hpoType + "'");
    }

    /**
     * Repeats the MLP dispatch of validateExperimentConfig and HpoExperimentInitializerFactory, so
     * a new HPO type has to be added in all three places.
     */
    private static ParameterConverter createParameterConverter(final HpoConfigurationAdapter hpoConfiguration) {
        final ListMultimap<String, Dimension> dimensions = hpoConfiguration.getDimensions();

        HpoType hpoType = hpoConfiguration.getHpoType();
        if (HpoType.MLP == hpoType) {
            MlpParametersConverter converter = new MlpParametersConverter();
            converter.init(dimensions);
            return converter;
        }

        throw new IllegalArgumentException("Unknown case for hpo type '" + hpoType + "'");
    }
}
