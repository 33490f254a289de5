/*
 * Builds per-model file paths under the root directory taken from the automl.model.path property.
 * Each model gets a subfolder named by its id, which holds an input/training-set/ folder and an
 * output/ folder.
 */
package com.dorsadex.vds.util;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@RestExecutionLocalProfile
@Component
public class PathConfiguration {

    @Value("${automl.model.path}")
    private String modelsPath;

    public Path getModelsPath() {
        return Paths.get(modelsPath);
    }

    public Path getTrainingSetDir(String modelId) {
        Path modelDir = resolveModelDir(modelId);
        String trainingSetPattern = "${workingFolder}input/training-set/";
        // For root 'assets/models' and id 'm1', the template becomes
        // 'assets/models/m1/input/training-set/'; the slash appended to the model dir joins it to
        // the rest of the template.
        return Paths.get(substitute(trainingSetPattern, ImmutableMap.of("workingFolder", modelDir.toString() + "/")));
    }

    public Path getOutputDir(String modelId) {
        Path modelDir = resolveModelDir(modelId);
        String folderPattern = "${workingFolder}output/";
        return Paths.get(substitute(folderPattern, ImmutableMap.of("workingFolder", modelDir.toString() + "/")));
    }

    /**
     * Resolves model directory path.
     * For workspace with 'assets/models' and modelId = 'test-model' returns 'assets/models/test-model'
     *
     * @param modelId unique id of model
     * @return path of model directory
     */
    private Path resolveModelDir(String modelId) {
        return getModelsPath().resolve(modelId);
    }

    private static String substitute(String template, Map<String, String> values) {
        return StrSubstitutor.replace(template, values);
    }
}
