package com.dorsadex.nlp.uima.workflow.model.configuration;

/**
 * Describes how data is split into evaluation runs.
 */
public interface EvaluationTechnique {

    /**
     * @return The number of evaluation steps (folds number If cross validation)
     */
    int getFoldsNumber();
}
