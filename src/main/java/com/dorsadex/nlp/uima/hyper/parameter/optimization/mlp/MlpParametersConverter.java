/*
 * Turns a chosen set of index values into an ExperimentConfig. Each Value's variable name is cut
 * back to its base parameter name, the indexed parameter is looked up in parametersMap and added
 * beside the constants, and the whole set is merged. The config is keyed by an MD5 hash of the
 * parameters key joined with the HPO id.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ExperimentConfig;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParameterConverter;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class MlpParametersConverter extends ParameterConverter {

    public static final String PARAM_PARAMETERS_KEY = "parametersKey";
    private static final String VARIABLE_NAME_SEPARATOR_PATTERN = "\\[|/";

    @Override
    public ExperimentConfig convert(final Parameters parameters) {
        final ListMultimap<String, Parameter> constants = ArrayListMultimap.create();
        constants.putAll(getConstantParameters());
        for (int i = 0; i < parameters.getSize(); i++) {
            final Value value = parameters.get(i);
            // Splitting at the first "[" or "/" turns "FE/FE_1[0]" into "FE", so values from every
            // dimension of one parameter merge under that name.
            final String parameterName = value.getVariable().getName().split(VARIABLE_NAME_SEPARATOR_PATTERN)[0];
            constants.put(parameterName, parameterFor(value));
        }

        final Map<String, Object> merged = mergeParameters(constants);
        // The raw parameters key is stored in the config beside the merged values.
        merged.put(PARAM_PARAMETERS_KEY, parameters.getKey());

        return new ExperimentConfig(md5Key(parameters), merged);
    }

    private Parameter parameterFor(Value value) {
        // Rebuilds the key form init used, e.g. "FE/FE_1[0]=1".
        return parametersMap.get(value.getVariable().getName() + "=" + value.getValue());
    }

    @SuppressWarnings("unused")
    private static String variableBaseName(Value value) {
        return value.getVariable().getName().split(VARIABLE_NAME_SEPARATOR_PATTERN)[0];
    }

    private String md5Key(Parameters parameters) {
        // The same parameters under different HPO ids therefore get different keys.
        return DigestUtils.md5Hex(parameters.getKey() + getHpoId());
    }
}
