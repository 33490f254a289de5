package com.dorsadex.vds.sdk.run;

import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.run.config.ClusterTrainingConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;
import com.dorsadex.vds.sdk.run.config.MarathonTrainingConfiguration;

/**
 * Runs a hypermodel as its configuration says: trains it here, executes a trained model here, or
 * trains it on the AutoML services. The work is done by
 * {@link com.dorsadex.automl.hypermodel.runner.ModelRunner}, Marathon training on Mesos by
 * {@link com.dorsadex.vds.nlp.hypermodel.runner.ModelRunner}; a failure comes out as SdkException.
 */
public final class ModelRunner {

    private ModelRunner() {
    }

    public static void run(Class<? extends Hypermodel> modelClass, LocalTrainingConfiguration configuration) {
        try {
            new com.dorsadex.automl.hypermodel.runner.ModelRunner().run(modelClass, configuration);
        } catch (Exception e) {
            throw toSdkException(e);
        }
    }

    public static void run(Class<? extends Hypermodel> modelClass, LocalExecutionConfiguration configuration) {
        try {
            new com.dorsadex.automl.hypermodel.runner.ModelRunner().run(modelClass, configuration);
        } catch (Exception e) {
            throw toSdkException(e);
        }
    }

    public static void run(Class<? extends Hypermodel> modelClass, ClusterTrainingConfiguration configuration) {
        try {
            new com.dorsadex.automl.hypermodel.runner.ModelRunner().run(modelClass, configuration);
        } catch (Exception e) {
            throw toSdkException(e);
        }
    }

    public static void run(Class<? extends Hypermodel> modelClass, MarathonTrainingConfiguration configuration) {
        try {
            new com.dorsadex.vds.nlp.hypermodel.runner.ModelRunner().run(modelClass, configuration);
        } catch (Exception e) {
            throw toSdkException(e);
        }
    }

    private static SdkException toSdkException(Exception e) {
        return e instanceof SdkException ? (SdkException) e : new SdkException(e.getMessage(), e);
    }
}
