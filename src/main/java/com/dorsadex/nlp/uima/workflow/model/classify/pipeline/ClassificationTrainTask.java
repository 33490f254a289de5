/*
 * Chooses the training algorithm arguments for classification from the experiment configuration,
 * switching to the balanced argument list when rebalancing is requested and that list is present.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.workflow.task.train.TrainTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassificationTrainTask
        extends TrainTask
{
    public static final String PARAM_EXPERIMENT_ID = "experimentId";

    @Override
    protected List<String> getAlgorithmParameters(Map<String, Object> params)
    {
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

        // When rebalancing is off or balancedTrainingArguments is absent, trainingArguments is
        // used instead.
        List<String> trainParams = isBalancedArguments(configuration) ?
                (List<String>) configuration.get("balancedTrainingArguments") :
                (List<String>) configuration.get("trainingArguments");

        // A missing list becomes a new empty list, so callers never receive null; a balanced key
        // present with a null value also ends here rather than falling back.
        if (trainParams == null)
        {
            trainParams = new ArrayList<>();
        }
        return trainParams;
    }

    private boolean isBalancedArguments(Map<String, Object> configuration)
    {
        // Both conditions must hold; rebalanceTrainingSet defaults to false when absent.
        return (Boolean) configuration.getOrDefault("rebalanceTrainingSet", false)
                && configuration.containsKey("balancedTrainingArguments");
    }

    public static class Descriptor
            extends TrainTask.Descriptor<ClassificationTrainTask>
    {
        public Descriptor()
        {
            super(ClassificationTrainTask.class);
        }
    }
}
