/*
 * Assembles the parameter map for a language-model sub-workflow. It copies the given map, then
 * adds directory and path entries through chainable setters, and build hands the map back.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;

import java.util.HashMap;
import java.util.Map;

public class LanguageModelParametersBuilder {

    private Map<String, Object> params = new HashMap<>();

    public LanguageModelParametersBuilder(Map<String, Object> params) {
        this.params.putAll(params);
        this.params.put(LanguageModelSubWorkflowComposer.PARAM_RESOURCES_DIR, params.get(LanguageModelSubWorkflowComposer.PARAM_RESOURCES_DIR));
        // Any caller-supplied fieldInfo entry is overwritten with the default field-info JSON.
        this.params.put("fieldInfo", FieldInfoJsonUtils.DEFAULT_FIELD_INFO_JSON);
    }

    public LanguageModelParametersBuilder trainingSetFolder(String trainingSetFolder) {
        this.params.put("trainingSetFolder", trainingSetFolder);
        return this;
    }

    public LanguageModelParametersBuilder inputDir(String inputDir) {
        params.put(LanguageModelSubWorkflowComposer.PARAM_INPUT_DIR, inputDir);
        return this;
    }

    public LanguageModelParametersBuilder outputDir(String outputDir) {
        params.put(LanguageModelSubWorkflowComposer.PARAM_OUTPUT_DIR, outputDir);
        return this;
    }

    public LanguageModelParametersBuilder configDir(String configDir) {
        params.put("experimentConfigurationPath", configDir);
        return this;
    }

    /**
     * Returns the builder's own map, not a copy, so later setter calls still change what the
     * caller holds.
     */
    public Map<String, Object> build() {
        return params;
    }
}
