/*
 * Runs a trained generic IE hypermodel locally over a test set, writing into the output folder
 * with no parameters set.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic;

import com.dorsadex.automl.hypermodel.ie.IeGenericSe20Hypermodel;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class GenericIeExtractRunner {

    public static void main(String[] args) {
        // Loads the native vw_jni library from java.library.path before anything else. If the
        // library is absent, UnsatisfiedLinkError stops main before any configuration is built.
        System.loadLibrary("vw_jni");

        Path modelPath = Paths.get("path to model");
        Path output = Paths.get("path to stats dir");
        Path inputDirPath = Paths.get("path to test set");

        Map<String, Object> parameters = new HashMap<>();

        LocalExecutionConfiguration configuration = LocalExecutionConfiguration.builder()
                .inputDir(inputDirPath)
                .outputDir(output)
                .trainedModelDir(modelPath)
                .parameters(parameters)
                .build();

        ModelRunner.run(IeGenericSe20Hypermodel.class, configuration);
    }

}
