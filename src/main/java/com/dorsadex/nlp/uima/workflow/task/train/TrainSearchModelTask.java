/*
 * Trains a liblinear model from the training data in a given model folder by running the library's
 * command-line trainer with a fixed solver, quiet output and a cost taken from a task parameter.
 * The Descriptor fills the two parameters that execute reads; both the data file and the model
 * file are resolved inside that folder, and any training failure surfaces as an SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.train;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import de.bwaldvogel.liblinear.Train;

import java.nio.file.Path;
import java.nio.file.Paths;

public class TrainSearchModelTask extends BaseTask {
    private static final String PARAM_SEARCH_MODEL_COST = "modelCost";

    private static final String PARAM_MODEL_FOLDER = "modelFolder";
    private static final String PARAM_SOLVER_KEY = "-s";
    private static final String PARAM_SOLVER_TYPE = "5"; // L1-regularized L2-loss support vector classification
    private static final String PARAM_COST_KEY = "-c";
    private static final String PARAM_QUIET = "-q";

    @Parameter(PARAM_MODEL_FOLDER)
    private String modelFolder;

    /**
     * Rendered with Java's double formatting, so a cost of 1 is passed to the trainer as "1.0".
     */
    @Parameter(PARAM_SEARCH_MODEL_COST)
    private double searchModelCost;

    @Override
    public void execute() {
        Path modelFolderPath = Paths.get(modelFolder);
        String inputFilename = modelFolderPath.resolve("training-data.liblinear").toString();
        String modelFilename = modelFolderPath.resolve("model.liblinear").toString();

        // The order follows the liblinear command line, options first, then the input data file,
        // then the model output path; e.g. cost 0.5 yields -s 5 -q -c 0.5
        // folder/training-data.liblinear folder/model.liblinear.
        String[] args = {
                PARAM_SOLVER_KEY, PARAM_SOLVER_TYPE,
                PARAM_QUIET,
                PARAM_COST_KEY, "" + searchModelCost,
                inputFilename,
                modelFilename
        };

        try {
            Train.main(args);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public static class Descriptor extends TaskDescriptor<TrainSearchModelTask> {
        public Descriptor() {
            super(TrainSearchModelTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            // Narrows the inherited return type so the named setters below can be chained.
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor modelFolder(String modelFolder) {
            return parameter(PARAM_MODEL_FOLDER, modelFolder);
        }

        public Descriptor searchModelCost(double cost) {
            return parameter(PARAM_SEARCH_MODEL_COST, cost);
        }
    }
}
