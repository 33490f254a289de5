/*
 * Supplies feature names for the mapping report by reading feature files already written to disk,
 * instead of recomputing them. The features path is expanded into a list of files. Each file is
 * read line by line, with every line parsed as a JSON UnifiedInstance, and the names of all their
 * features go into one set. main builds the runner from the model and features paths and writes
 * the report.
 */
package com.dorsadex.automl.hypermodel.util;

import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeatureNamesMappingWithFeaturesFolderRunner extends BaseFeatureNamesMapping {
    private final Path featuresFolder;

    public FeatureNamesMappingWithFeaturesFolderRunner(FeatureNamesMappingWithFeaturesFolderRunner.Builder builder){
        super(builder);
        this.featuresFolder = builder.featuresFolder;
    }

    @Override
    protected Set<String> getFeatureNames() throws IOException {
        logger.info("reading feature names");
        List<Feature> features = new ArrayList<>();
        List<Path> featureFiles = listFiles(featuresFolder);
        for (Path featureFilePath : featureFiles) {
            try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFilePath)) {
                List<Feature> unifiedFeatures = new ArrayList<>();
                // Each line must hold one complete JSON instance; a line Gson cannot parse stops
                // the whole read with Gson's exception.
                bufferedReader.lines().forEach(line ->
                {
                    UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                    unifiedFeatures.addAll(instance.getFeatures());
                });
                features.addAll(unifiedFeatures);
            }
        }
        return features.stream().map(Feature::getName).collect(Collectors.toSet());
    }

    /**
     * A regular file is treated as a list of paths, one per line. A folder is listed one level
     * deep, without descending into subfolders.
     */
    private List<Path> listFiles(Path sourceFile) throws IOException {
        List<Path> files;
        if (sourceFile.toFile().isFile()) {
            try (Stream<String> linesStream = Files.lines(sourceFile)) {
                files = linesStream.map(Paths::get).collect(Collectors.toList());
            }
        } else {
            try (Stream<Path> filesStream = Files.list(sourceFile)) {
                files = filesStream.collect(Collectors.toList());
            }
        }
        return files;
    }

    public static class Builder extends BaseFeatureNamesMapping.Builder<Builder> {
        private Path featuresFolder;

        public Builder featuresFolder(Path featuresFolder) {
            this.featuresFolder = featuresFolder;
            return this;
        }

        @Override
        public FeatureNamesMappingWithFeaturesFolderRunner build() {
            return new FeatureNamesMappingWithFeaturesFolderRunner(this);
        }
    }

    /**
     * Builds the runner from the paths below and writes features_mapping.csv under outputPath.
     */
    public static void main(String[] args) throws IOException {
        ///////////// CONFIGURABLE PART ///////////
        Path trainedModelPath = Paths.get("path to trained model folder");
        Path featuresFolder = Paths.get("path to features folder");
        Path outputPath = Paths.get("path to folder where report will be saved");

        FeatureNamesMappingWithFeaturesFolderRunner runner = new FeatureNamesMappingWithFeaturesFolderRunner.Builder()
                .featuresFolder(featuresFolder)
                .modelPath(trainedModelPath)
                .build();

        runner.printFeatureNamesMapping(outputPath);

        logger.info("Completed.");
    }
}
