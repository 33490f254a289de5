/*
 * Picks the training arguments for a train task from the experiment configuration, choosing either
 * the balanced argument list or the regular one. The nested Descriptor ties this task class to the
 * generic TrainTask descriptor.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.workflow.task.train.TrainTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentClassificationTrainOnlyTask extends TrainTask {
    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    public static final String PARAM_EXPERIMENT_ID = "experimentId";

    @Override
    protected List<String> getAlgorithmParameters(Map<String, Object> params) {
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        // The balanced list is used only when rebalanceTrainingSet is true and the
        // balancedTrainingArguments key is present; for example, rebalance set to true with no
        // balanced key falls back to trainingArguments.
        List<String> trainParams = isBalancedArguments(configuration) ?
            (List<String>) configuration.get("balancedTrainingArguments") :
            (List<String>) configuration.get("trainingArguments");

        // A missing list, or a key mapped to null, becomes an empty list, so callers never receive
        // null.
        if (trainParams == null){
            trainParams = new ArrayList<>();
        }
        return trainParams;
    }

    private boolean isBalancedArguments(Map<String, Object> configuration) {
        // An absent rebalanceTrainingSet counts as false; a present value must be a Boolean for
        // the cast to succeed.
        return (Boolean) configuration.getOrDefault("rebalanceTrainingSet", false) &&
            configuration.containsKey("balancedTrainingArguments");
    }

    public static class Descriptor extends TrainTask.Descriptor<DocumentClassificationTrainOnlyTask> {
        public Descriptor() {
            super(DocumentClassificationTrainOnlyTask.class);
        }
    }
}
