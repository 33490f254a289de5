/*
 * Writes one feature-importance CSV per label found in the model weight mapping, skipping the "O"
 * label. The inner map keys of the mapping are collected into a set and treated as labels; each
 * label's file goes under the inherited output path and is produced by the inherited
 * printTopFeaturesStatistics.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.uima.workflow.model.pipeline.BaseWriteFeatureImportanceLiblinearTask;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WriteIeFeatureImportanceLiblinearTask extends
        BaseWriteFeatureImportanceLiblinearTask {

    @Override
    protected void printStatistic(
            Map<String, Map<String, Double>> modelWeightsToFeatureNameMapping)
            throws IOException {
        Set<String> allFeatureNames = modelWeightsToFeatureNameMapping
                .values()
                .stream()
                .flatMap(entry -> entry.keySet().stream())
                .collect(Collectors.toSet());
        for (String label : allFeatureNames) {
            if (!label.equals("O")) {
                // For example, the key "PER" produces "PER-class-feature-importance.csv".
                String fileName = label + "-class-feature-importance.csv";
                printTopFeaturesStatistics(
                        Paths.get(outputPath, fileName).toString(), label,
                        modelWeightsToFeatureNameMapping);
            }
        }
    }

    public static class Descriptor<T extends WriteIeFeatureImportanceLiblinearTask>
            extends BaseWriteFeatureImportanceLiblinearTask.Descriptor<T> {

        public Descriptor() {
            // The unchecked cast lets subclass descriptors reuse this constructor with their own
            // type parameter.
            super((Class<T>) WriteIeFeatureImportanceLiblinearTask.class);
        }

    }

}
