/*
 * Feature-extraction task whose training set is every regular file under the configured folder, at
 * any depth.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.features;

import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureExtractionTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeatureExtractionOnlyTask extends FeatureExtractionTask {
    /**
     * Files.walk recurses into subfolders and also yields the root, so directories are filtered
     * out here. Try-with-resources closes the walk's open directory handles.
     */
    protected List<Path> getTrainSetFileNames() throws IOException {
        Path input = Paths.get(trainingSetFolder);
        try (Stream<Path> filePaths = Files.walk(input)) {
            return filePaths.filter(p -> p.toFile().isFile())
                    .collect(Collectors.toList());
        }
    }

    public static class Descriptor extends FeatureExtractionTask.Descriptor<FeatureExtractionOnlyTask> {

        public Descriptor() {
            super(FeatureExtractionOnlyTask.class);
        }
    }
}
