package com.dorsadex.vds.composer.util;

import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;

import java.util.Collection;
import java.util.Collections;

public class ComposerUtil {
    private ComposerUtil() {}

    /**
     * True when every parameter value of the mlConfig dimensions is a LibLinearMLConfig. With no
     * mlConfig dimension or no values, allMatch over the empty stream gives true.
     */
    public static boolean isLiblinearUsedInConfiguration(IConfigurationsProvider configuration) {
        return configuration.getDimensions().asMap()
                .getOrDefault("mlConfig", Collections.emptyList())
                .stream()
                .map(Dimension::getParameters)
                .flatMap(Collection::stream)
                .map(Parameter::getValue)
                .allMatch(v -> v instanceof LibLinearMLConfig);
    }

    /**
     * For example, addPrefix("x", "A") gives "A: x".
     */
    public static String addPrefix(String baseStr, String prefix) {
        return prefix + ": " + baseStr;
    }

    /**
     * Prefixes are applied in the order given. For example, addPrefixes("x", "A", "B") gives "A:
     * B: x", and with no prefixes it gives "x".
     */
    public static String addPrefixes(String baseStr, String... prefixes) {
        StringBuilder sb = new StringBuilder();
        for (String prefix : prefixes) {
            sb.append(prefix).append(": ");
        }
        sb.append(baseStr);
        return sb.toString();
    }
}
