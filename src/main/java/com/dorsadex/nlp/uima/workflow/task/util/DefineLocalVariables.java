/*
 * Assigns one shared value to every name in a comma-separated list as a process-local variable.
 * The Builder puts both parameters into the descriptor, and execute splits the names and sets each
 * one with no check for an existing value.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.util.Arrays;

/**
 * Define Local Variables task sets local process variables.
 * Possible to define the list of variables only with the same value.
 */
public class DefineLocalVariables extends BaseProcessTask {

    public static final String PARAM_VARIABLES = "variables";
    public static final String PARAM_VALUE = "value";

    @Parameter(PARAM_VARIABLES)
    private String variables;

    @Parameter(PARAM_VALUE)
    private String value;

    @Override
    public void execute() {
        // Names are not trimmed, so "a, b" defines "a" and " b"; a repeated name is simply set
        // again.
        Arrays.stream(variables.split(","))
                .forEach(varName -> setProcessVariableLocal(varName, value));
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

        public TaskDescriptor<DefineLocalVariables> build() {
            TaskDescriptor<DefineLocalVariables> taskDescriptor = new TaskDescriptor<>(DefineLocalVariables.class);
            taskDescriptor.parameter(PARAM_VALUE, value);
            taskDescriptor.parameter(PARAM_VARIABLES, variables);

            return taskDescriptor;
        }
    }
}
