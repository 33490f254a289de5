/*
 * Builds a local execution setup that points at a trained model directory, a directory of
 * documents to predict on and an output directory for processing statistics, then hands it to
 * ModelRunner to run PresentationIeHypermodel over those documents.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation;

import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PresentationIeModelExtractRunner {
    public static void main(String[] args) {
        // Path to the trained model.
        final Path modelPath = Paths.get("path to model");

        // Output directory, where model runner will store processing statistics.
        final Path output = Paths.get("path to stats dir");

        // Input dir with documents for predictions.
        final Path inputDirPath = Paths.get("path to test set");
        // Left empty so the model runs with its own parameter values; any entry put here overrides
        // the parameter of the same name.
        final Map<String, Object> parameters = new HashMap<>();

        final LocalExecutionConfiguration configuration = LocalExecutionConfiguration.builder()
                .inputDir(inputDirPath)
                .outputDir(output)
                .trainedModelDir(modelPath)
                .parameters(parameters)
                .build();

        // Runs the hypermodel class, not an instance, against this configuration.
        ModelRunner.run(PresentationIeHypermodel.class, configuration);
    }
}
