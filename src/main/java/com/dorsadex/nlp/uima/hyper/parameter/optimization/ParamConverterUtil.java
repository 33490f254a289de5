/*
 * Static helpers that convert textual keys into optimizer Parameters and check configuration
 * strings. Keys are comma-separated "variableName=index" pairs: convertKeyToValues resolves each
 * name against a variable map, toParameters builds that map from a list, and
 * toParametersByBinaryKey first expands a digit string into such a key. isValidConfigString checks
 * that a string names exactly the known variables and gives each an acceptable value.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamConverterUtil {

    private static final Logger logger = LoggerFactory.getLogger(ParamConverterUtil.class);

    private ParamConverterUtil() {
    }

    /**
     * Example: "A=1,B=0" becomes Values for A with 1 and B with 0; an unknown name gives a Value
     * with a null variable, and a non-numeric index throws NumberFormatException.
     */
    public static List<Value> convertKeyToValues(String key, Map<String, Variable> variablesMap) {
        return Arrays.stream(key.split(","))
                .map(p -> {
                    String[] split = p.split("=");
                    return new Value(variablesMap.get(split[0]), Integer.valueOf(split[1]));
                })
                .collect(Collectors.toList());
    }

    public static Parameters toParametersByBinaryKey(final List<Variable> variables, final String binaryKey) {
        return toParameters(variables, binaryKeyToParametersKey(binaryKey));
    }

    public static Parameters toParameters(final List<Variable> variables, final String convertedValuesKey) {
        // Collectors.toMap throws IllegalStateException if two variables share a name.
        final Map<String, Variable> variableMap = variables.stream()
                .collect(Collectors.toMap(Variable::getName, Function.identity()));

        return new Parameters(convertKeyToValues(convertedValuesKey, variableMap));
    }

    public static String binaryKeyToParametersKey(final String key) {
        // Each character becomes the index of one feature variable: "101" gives
        // "FE/FE_1[0]=1,FE/FE_2[1]=0,FE/FE_3[2]=1", the naming ParameterConverter.init produces
        // for a parameter FE with dimensions FE_1, FE_2 and so on.
        final char[] chars = key.toCharArray();
        return IntStream.range(0, chars.length)
                .mapToObj(i -> "FE/FE_" + (i + 1) + "[" + i + "]=" + chars[i])
                .collect(Collectors.joining(","));
    }

    public static boolean isValidConfigString(final String configString, final Map<String, Variable> variablesByName) {
        // Names and values are trimmed; a repeated name makes toMap throw, and a pair without "="
        // throws ArrayIndexOutOfBoundsException.
        final Map<String, String> parameters = Arrays.stream(configString.split(","))
                .collect(Collectors.toMap(p -> p.split("=")[0].trim(), p -> p.split("=")[1].trim()));

        final Set<String> actualParams = parameters.keySet();
        final Set<String> variables = variablesByName.keySet();
        // The name sets must match exactly, so both missing and extra names fail, and both lists
        // are logged.
        boolean valid = actualParams.equals(variables);
        if (!valid) {
            Sets.SetView<String> notContainedParams = Sets.difference(variables, actualParams);
            Sets.SetView<String> unknownParams = Sets.difference(actualParams, variables);
            logger.error("Invalid configuration string. Missed keys: {}, unknown keys: {}", notContainedParams, unknownParams);
        } else {
            // Value checks run only when the names match, so every key here has a variable.
            Map<String, String> invalidParams = parameters.entrySet().stream()
                    .filter(entry -> {
                        if (!variablesByName.get(entry.getKey()).isValidValue(entry.getValue())) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            if (!invalidParams.isEmpty()) {
                valid = false;
                logger.error("Invalid values in configuration: {}", invalidParams);
            }
        }

        return valid;
    }
}
