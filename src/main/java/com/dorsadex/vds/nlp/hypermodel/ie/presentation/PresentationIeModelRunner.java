package com.dorsadex.vds.nlp.hypermodel.ie.presentation;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local training entry point for PresentationIeHypermodel; it trains on the training directory and
 * writes intermediate results to the working directory.
 */
public class PresentationIeModelRunner {
    public static void main(String[] args) {
        // Working directory for intermediate results.
        final String localWorkingDir = "${VDS_WORKING_DIR}/eval/";

        // Path to the directory with training data.
        final String training = "${NLP_DATA_DIR}/training-data-public/ie/presentation-ie/";

        // List of fields which model should extract.
        final List<FieldInfo> fields = PresentationIeHypermodelConfiguration.getFields().getChildren();

        // List of parameters to overwrite if such overwrite is necessary (you can keep it empty).
        final Map<String, Object> parameters = new HashMap<>();

        final LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
                .inputDir(Paths.get(training))
                .outputDir(Paths.get(localWorkingDir))
                .fields(fields)
                .parameters(parameters)
                .build();

        // This is the same model class the extract runner uses, so its output can be given to that
        // runner as the trained model.
        ModelRunner.run(PresentationIeHypermodel.class, configuration);
    }
}
