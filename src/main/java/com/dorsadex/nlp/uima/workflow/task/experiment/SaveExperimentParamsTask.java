/*
 * Resolves the experiment configuration for the hyper model class named in params and writes it as
 * JSON to outputFile. Before writing, it turns the "FE" entry into a list and replaces each
 * LanguageModelFE in it with a copy that carries context from params. It can also write the chosen
 * experiment id to a separate file. execute calls getFeatureExtractors and then updateLmfeContexts
 * before writing, and Descriptor sets the two path parameters.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SaveExperimentParamsTask extends BaseTask {

    private static final String PARAM_OUTPUT_FILE = "outputFile";
    private static final String PARAM_EXPERIMENT_ID_FILE = "experimentIdFile";

    @Parameter(PARAM_OUTPUT_FILE)
    private String outputFile;
    @Parameter(PARAM_EXPERIMENT_ID_FILE)
    private String experimentIdFile;

    @Override
    public void execute() {
        try {
            // The "experimentId" param wins, and "bestExperiment" is the fallback. Guava's
            // firstNonNull throws NullPointerException when both are null, and the catch turns
            // that into SdkException.
            String experimentId = (String) MoreObjects.firstNonNull(params.get("experimentId"), params.get("bestExperiment"));
            String hyperModelClass = (String) params.get("hyperModelClass");
            IConfigurationsProvider configurationsProvider = ModelConfigurationUtils.getConfigurationForModel(hyperModelClass, params);
            // The configuration is copied into a new HashMap, so putting the rewritten "FE" entry
            // below does not change the map that getExperimentConfiguration returned.
            Map<String, Object> experimentParams = new HashMap<>(ModelConfigurationUtils.getExperimentConfiguration(configurationsProvider.getConfigurationData()));
            List<Object> featureExtractors = getFeatureExtractors(experimentParams);
            List<Object> updatedFeatureExtractors = updateLmfeContexts(featureExtractors);
            // After this put, "FE" is always a list. An absent entry becomes an empty list, and a
            // single extractor becomes a one-element list.
            experimentParams.put("FE", updatedFeatureExtractors);

            // The id file is written only when that parameter is non-blank; otherwise only the
            // JSON output is produced.
            if (StringUtils.isNotBlank(this.experimentIdFile)) {
                FileUtils.write(new File(this.experimentIdFile), experimentId, StandardCharsets.UTF_8);
            }

            File output = new File(outputFile);
            // Parent directories are created first so that writing the JSON does not fail on a
            // missing folder.
            Files.createDirectories(output.toPath().getParent());
            JsonSerializationUtil.writeObject(output, experimentParams);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Normalises the "FE" value. A List is returned as the same instance without copying, a single
     * object is wrapped in a new list, and null yields an empty list. For example, FE=x gives [x],
     * and an absent FE gives [].
     */
    private List<Object> getFeatureExtractors(Map<String, Object> experimentParams) {
        Object fes = experimentParams.get("FE");
        List<Object> feList;
        if (fes instanceof List) {
            feList = (List<Object>) fes;
        } else {
            feList = new ArrayList<>();
            if (fes != null) {
                feList.add(fes);
            }
        }
        return feList;
    }

    /**
     * Builds a new list in the same order. Each LanguageModelFE is replaced by a clone that gets
     * context from this task's params, and every other element is kept as the same reference.
     */
    private List<Object> updateLmfeContexts(List<Object> feList) throws Exception {
        List<Object> featureExtractors = new ArrayList<>();
        for (Object fe : feList) {
            if (fe instanceof LanguageModelFE) {
                LanguageModelFE languageFe = LanguageModelUtil.cloneLmFeWithContext((LanguageModelFE) fe, params);
                featureExtractors.add(languageFe);
            } else {
                featureExtractors.add(fe);
            }
        }
        return featureExtractors;
    }

    /**
     * Entry point for building the descriptor, since the Descriptor constructor is private.
     */
    public static Descriptor descriptor() {
        return new Descriptor();
    }

    public static class Descriptor extends TaskDescriptor<SaveExperimentParamsTask> {
        private Descriptor() {
            super(SaveExperimentParamsTask.class);
        }

        public Descriptor outputFile(String outputFile) {
            this.parameter(PARAM_OUTPUT_FILE, outputFile);
            return this;
        }

        public Descriptor experimentIdFile(String experimentIdFile) {
            this.parameter(PARAM_EXPERIMENT_ID_FILE, experimentIdFile);
            return this;
        }
    }
}
