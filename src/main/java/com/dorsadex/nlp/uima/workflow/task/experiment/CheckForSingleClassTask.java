/*
 * Finds out whether the training set holds only one gold category and, if so, publishes that
 * category to the parent execution. The training directory is grouped by category with
 * GoldCategoryFilesMapper using the configured gold column. When there is exactly one category, it
 * also sets bestExperiment to "default" and hpoId to the gold column name. The Builder produces
 * the matching task descriptor.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.nlp.uima.workflow.task.cv.GoldCategoryFilesMapper;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

public class CheckForSingleClassTask extends BaseEngineTask {

    public static final String PARAM_GOLD_COLUMN = "goldColumn";

    @Parameter("trainSetDir")
    protected String trainSetDir;
    @Parameter(PARAM_GOLD_COLUMN)
    protected String goldColumn;

    @Override
    public void execute() {
        try {
            // Keys of this multimap are the distinct category values found in trainSetDir, and
            // each maps to its files.
            ListMultimap<String, String> map = new GoldCategoryFilesMapper(goldColumn).map(trainSetDir);
            String singleClass;
            // The single-class case applies only when there is exactly one key. An empty training
            // set gives zero keys and takes the other branch.
            if (map.keySet().size() == 1) {
                singleClass = map.keySet().stream().findFirst().orElse(null);
                setProcessVariableLocal(getParentExecutionId(), "bestExperiment", "default");
                setProcessVariableLocal(getParentExecutionId(), "hpoId", goldColumn);
            } else {
                singleClass = null;
            }
            // singleClassName is written in both branches, so it is null whenever there are zero
            // or several categories.
            setProcessVariableLocal(getParentExecutionId(), "singleClassName", singleClass);
        } catch (Exception e) {
            // Any failure, including one from the mapper, surfaces as an SdkException.
            throw new SdkException(e);
        }

    }

    public static class Builder {
        private String trainSetDir;
        private String goldColumn;

        public Builder trainSetDir(String trainSetDir) {
            this.trainSetDir = trainSetDir;
            return this;
        }

        public Builder goldColumn(String goldColumn) {
            this.goldColumn = goldColumn;
            return this;
        }

        public TaskDescriptor<CheckForSingleClassTask> build() {
            TaskDescriptor<CheckForSingleClassTask> taskDescriptor = new TaskDescriptor<>(CheckForSingleClassTask.class);
            taskDescriptor.parameter(PARAM_GOLD_COLUMN, goldColumn);
            taskDescriptor.parameter("trainSetDir", trainSetDir);
            return taskDescriptor;
        }
    }

}
