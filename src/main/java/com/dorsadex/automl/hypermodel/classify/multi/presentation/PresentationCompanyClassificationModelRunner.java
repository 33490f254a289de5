/*
 * Trains the presentation company hypermodel locally from a command-line entry point. It builds a
 * local training configuration from fixed input and output paths and an empty parameter map, then
 * hands that configuration and the hypermodel class to a ModelRunner.
 */
package com.dorsadex.automl.hypermodel.classify.multi.presentation;

import com.dorsadex.automl.hypermodel.runner.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PresentationCompanyClassificationModelRunner {
    public static void main(String[] args) throws Exception {

        String executionId = "presentation_classification";

        // The execution id names the output subfolder, giving
        // ${VDS_WORKING_DIR}/eval/presentation_classification.
        String localWorkingDir = "${VDS_WORKING_DIR}/eval/" + executionId;
        String trainingSet = "${NLP_DATA_DIR}/training-data-public/classify/presentation-classify/";

        Map<String, Object> parameters = new HashMap<>();

        LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
                .inputDir(Paths.get(trainingSet))
                .outputDir(Paths.get(localWorkingDir))
                .parameters(parameters)
                .build();


        ModelRunner runner = new ModelRunner();
        runner.run(PresentationCompanyClassificationHypermodel.class, configuration);
    }

}
