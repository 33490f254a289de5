/*
 * Writes liblinear-based feature importance as one CSV per class label in outputPath, naming each
 * file after its label. The labels are the union of the inner-map keys across all entries, and for
 * each label the whole mapping goes to the inherited printTopFeaturesStatistics.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.workflow.model.pipeline.BaseWriteFeatureImportanceLiblinearTask;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

public class WriteClassificationFeatureImportanceLiblinearTask extends BaseWriteFeatureImportanceLiblinearTask {
    @Override
    protected void printStatistic(Map<String, Map<String, Double>> modelWeightsToFeatureNameMapping) throws IOException {
        // Collecting the labels into a set means a label found in several inner maps still yields
        // only one file.
        for (String label : modelWeightsToFeatureNameMapping.values().stream().flatMap(entry -> entry.keySet().stream()).collect(Collectors.toSet())) {
            String fileName = label + "-class-feature-importance.csv";
            printTopFeaturesStatistics(Paths.get(outputPath, fileName).toString(), label, modelWeightsToFeatureNameMapping);
        }
    }

    public static class Descriptor<T extends WriteClassificationFeatureImportanceLiblinearTask>
            extends BaseWriteFeatureImportanceLiblinearTask.Descriptor<T> {

        public Descriptor() {
            super((Class<T>) WriteClassificationFeatureImportanceLiblinearTask.class);
        }
    }
}
