/*
 * Publishes a process variable that holds the fold numbers 1 through foldsNumber under the name
 * foldsVarName. Both are parameters, defaulting to "folds" and 5. The nested Builder produces the
 * descriptor with the same defaults.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SetupFoldsTask extends BaseProcessTask {

    public static final String PARAM_FOLDS_VAR_NAME = "foldsVarName";
    public static final String PARAM_FOLDS_NUMBER = "foldsNumber";

    @Parameter(PARAM_FOLDS_VAR_NAME)
    private String foldsVarName = "folds";
    @Parameter(PARAM_FOLDS_NUMBER)
    private int foldsNumber = 5;

    @Override
    public void execute() {
        // rangeClosed includes both ends, so foldsNumber 5 gives [1, 2, 3, 4, 5], and zero or a
        // negative count gives an empty list.
        List<Integer> folds = IntStream.rangeClosed(1, foldsNumber).boxed().collect(Collectors.toList());
        setProcessVariable(foldsVarName, folds);
    }

    public static class Builder {
        private String foldsVarName = "folds";
        private int foldsNumber = 5;

        public Builder foldsVarName(String foldsVarName) {
            this.foldsVarName = foldsVarName;
            return this;
        }

        public Builder foldsNumber(int foldsNumber) {
            this.foldsNumber = foldsNumber;
            return this;
        }

        public TaskDescriptor<SetupFoldsTask> build() {
            TaskDescriptor<SetupFoldsTask> taskDescriptor = new TaskDescriptor<>(SetupFoldsTask.class);
            taskDescriptor.parameter(PARAM_FOLDS_VAR_NAME, foldsVarName);
            // The fold count is passed to the descriptor as a string, while the task field that
            // receives it is an int.
            taskDescriptor.parameter(PARAM_FOLDS_NUMBER, String.valueOf(foldsNumber));
            return taskDescriptor;
        }
    }
}
