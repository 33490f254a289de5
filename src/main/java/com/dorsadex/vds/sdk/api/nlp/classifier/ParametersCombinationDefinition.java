/*
 * Immutable pair of one parameter combination's argument string and its definition string; both
 * are fixed at construction, with no null check.
 */
package com.dorsadex.vds.sdk.api.nlp.classifier;

public class ParametersCombinationDefinition {
    private final String parametersArgs;
    private final String parametersDefinition;

    public ParametersCombinationDefinition(String parametersArgs, String parametersDefinition) {
        this.parametersArgs = parametersArgs;
        this.parametersDefinition = parametersDefinition;
    }

    public String getParametersArgs() {
        return parametersArgs;
    }

    public String getParametersDefinition() {
        return parametersDefinition;
    }
}
