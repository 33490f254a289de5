/*
 * Mutable request holding the gold data path, the extracted results path, the output directory and
 * a free-form parameter map. Equality, hashing and toString cover all four fields.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.statistics;

import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class StatisticsCalculationRequest {

    private String goldDataPath;
    private String extractedDataPath;
    private String outputPath;
    /**
     * The map starts empty, so lookups such as "hyperModelClass" or "fields" on a fresh request
     * return null instead of failing; setParameters replaces the map itself.
     */
    private Map<String, Object> parameters = new HashMap<>();

    public String getGoldDataPath() {
        return goldDataPath;
    }

    public void setGoldDataPath(String goldDataPath) {
        this.goldDataPath = goldDataPath;
    }

    public String getExtractedDataPath() {
        return extractedDataPath;
    }

    public void setExtractedDataPath(String extractedDataPath) {
        this.extractedDataPath = extractedDataPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a plain request.
        if (o == null || getClass() != o.getClass()) return false;
        StatisticsCalculationRequest that = (StatisticsCalculationRequest) o;
        return Objects.equals(goldDataPath, that.goldDataPath) &&
                Objects.equals(extractedDataPath, that.extractedDataPath) &&
                Objects.equals(outputPath, that.outputPath) &&
                Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals, so changing any of them, including map
        // contents, changes the hash of a request already stored in a hash-based collection.
        return Objects.hash(goldDataPath, extractedDataPath, outputPath, parameters);
    }

    @Override
    public String toString() {
        // The whole parameter map is rendered, so every value in it, such as the "fields" JSON,
        // appears in the output.
        return MoreObjects.toStringHelper(this)
                .add("goldDataPath", goldDataPath)
                .add("extractedDataPath", extractedDataPath)
                .add("outputPath", outputPath)
                .add("parameters", parameters)
                .toString();
    }
}
