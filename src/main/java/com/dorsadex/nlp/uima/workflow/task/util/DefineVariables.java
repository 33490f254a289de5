/*
 * Gives process variables a fallback value: every listed name that is not yet a key in the process
 * variables receives the shared value, and the rest are left as they are. The Builder supplies the
 * names and the value to the descriptor.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.util.Arrays;
import java.util.Map;

/**
 * Define Variables task sets process variables only if they are not already set.
 * Possible to define the list of variables only with the same value.
 */
public class DefineVariables extends BaseProcessTask {

    public static final String PARAM_VARIABLES = "variables";
    public static final String PARAM_VALUE = "value";

    @Parameter(PARAM_VARIABLES)
    private String variables;

    @Parameter(PARAM_VALUE)
    private String value;

    @Override
    public void execute() {
        Map<String, Object> processVariables = getProcessVariables();
        // Names are split on commas without trimming, so "a, b" checks and sets "a" and " b".
        Arrays.stream(variables.split(","))
                .filter(v -> !processVariables.containsKey(v))
                .forEach(v -> setProcessVariable(v, value));
    }

    public static class Builder {

        private String variables;
        private String value;

        public Builder variables(String variables) {
            this.variables = variables;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public TaskDescriptor<DefineVariables> build() {
            TaskDescriptor<DefineVariables> taskDescriptor = new TaskDescriptor<>(DefineVariables.class);
            taskDescriptor.parameter(PARAM_VALUE, value);
            taskDescriptor.parameter(PARAM_VARIABLES, variables);

            return taskDescriptor;
        }
    }
}
