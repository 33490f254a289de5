/*
 * Holds a parsed model description. buildModelDescriptionFromJson is the only way to get an
 * instance, since the constructor is private. It parses the JSON, requires a 'mainHyperModel'
 * object and copies required strings from it and from the top level into fields. Getters for code,
 * version, title and similar read straight from the 'mainHyperModel' map. modelClass, gav,
 * taskType, workflowGenerationTask, capabilities and artifacts are fields set once at build time.
 * equals and hashCode cover all seven fields.
 */
package com.dorsadex.vds.local.service.dto;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.local.service.exception.ModelInfoException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The information about the built model
 * <p>
 * It is used for the dynamic loading of model class at the start up
 */
public final class ModelDescription {

    /**
     * These keys are looked up inside the 'mainHyperModel' section, not at the document's top
     * level.
     */
    private static final String CODE = "code";
    private static final String VERSION = "version";
    private static final String CORE_VERSION = "coreVersion";
    private static final String FQN = "fqn";
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String DESCRIPTION = "description";
    private static final String MIN_DOCS = "minDocs";
    private static final String MIN_DELTA = "minDelta";

    // The model parameters ('mainHyperModel' section of the description)
    private Map<String, Object> modelParams;
    // Map of the model artifacts with their checksums
    private Map<String, String> artifacts;
    // The list of model capabilities
    private List<String> capabilities;
    // The model class
    private String modelClass;
    // The name of the workflow generation task
    private String workflowGenerationTask;
    // gav (groupId:artifactId:version)
    private String gav;
    // The task type
    private String taskType;

    private ModelDescription() {
    }

    /**
     * Exact string match against the capabilities list, which defaults to empty, so an absent list
     * yields false.
     */
    public final boolean hasCapability(final String capability) {
        return capabilities.contains(capability);
    }

    /**
     * Same value as getFqn, because the builder fills this field from the 'fqn' key.
     */
    public final String getModelClass() {
        return modelClass;
    }

    /**
     * Returns the stored map itself, which is empty when the document has no 'artifacts' key.
     */
    public final Map<String, String> getArtifactCheckSums() {
        return artifacts;
    }

    public final String getGav() {
        return gav;
    }

    /**
     * An unchecked cast: a missing key gives null, and a non-string value fails with
     * ClassCastException.
     */
    public final String getCode() {
        return (String) modelParams.get(CODE);
    }

    public final String getVersion() {
        return (String) modelParams.get(VERSION);
    }

    public final String getTaskType() {
        return taskType;
    }

    public final String getWorkflowGenerationTask() {
        return workflowGenerationTask;
    }

    public final String getFqn() {
        return (String) modelParams.get(FQN);
    }

    public final String getTitle() {
        return (String) modelParams.get(TITLE);
    }

    public final String getDescription() {
        return (String) modelParams.get(DESCRIPTION);
    }

    /**
     * The value is cast to Double and truncated, so 12.0 and 12.9 both give 12; the key must be
     * present.
     */
    public final int getMinDocs() {
        return ((Double) modelParams.get(MIN_DOCS)).intValue();
    }

    public final int getMinDelta() {
        return ((Double) modelParams.get(MIN_DELTA)).intValue();
    }

    public final String getCoreVersion() {
        return (String) modelParams.get(CORE_VERSION);
    }

    public final String getType() {
        return (String) modelParams.get(TYPE);
    }

    public final List<String> getCapabilities() {
        return capabilities;
    }


    /**
     * Creates ModelDescription from the json object
     *
     * @param jsonObject The json representation of model description
     * @throws ModelInfoException if description cannot be read
     */
    public static ModelDescription buildModelDescriptionFromJson(final String jsonObject) throws ModelInfoException {
        final ModelDescription modelDescription = new ModelDescription();
        // Parsed into an untyped Map; required keys are then checked by hand in the order below,
        // and the first missing one decides the exception message.
        final Map descriptionMap = GsonUtils.GSON.fromJson(jsonObject, Map.class);

        Object modelHyper = descriptionMap.get("mainHyperModel");
        if (modelHyper == null) {
            throw new ModelInfoException(String.format("Model description does not contain 'mainHyperModel' property:%n%s", jsonObject));
        }

        // A 'mainHyperModel' that is not an object, such as a string or an array, is rejected
        // here.
        if (modelHyper instanceof Map) {
            modelDescription.modelParams = (Map) modelHyper;
        } else {
            throw new ModelInfoException(String.format("Model description contain invalid 'mainHyperModel' type:%n%s", jsonObject));
        }

        // The cast has no type check, so a non-string 'fqn' throws ClassCastException instead of
        // ModelInfoException.
        modelDescription.modelClass = (String) modelDescription.modelParams.get(FQN);
        if (modelDescription.modelClass == null) {
            throw new ModelInfoException(String.format("Model description does not contain 'mainHyperModel/fqn' property:%n%s", jsonObject));
        }

        modelDescription.workflowGenerationTask = (String) modelDescription.modelParams.get("workflowGenerationTask");
        if (modelDescription.workflowGenerationTask == null) {
            throw new ModelInfoException(String.format("Model description does not contain 'mainHyperModel/workflowGenerationTask' property:%n%s", jsonObject));
        }

        // gav and taskType are read from the document's top level, unlike fqn and
        // workflowGenerationTask.
        modelDescription.gav = (String) descriptionMap.get("gav");
        if (modelDescription.gav == null) {
            throw new ModelInfoException(String.format("Model description does not contain required 'gav' property:%n%s", jsonObject));
        }

        modelDescription.taskType = (String) descriptionMap.get("taskType");
        if (modelDescription.taskType == null) {
            throw new ModelInfoException(String.format("Model description does not contain required 'taskType' property:%n%s", jsonObject));
        }

        // Optional keys: capabilities lives under 'mainHyperModel' and artifacts at the top level;
        // each falls back to an empty collection.
        modelDescription.capabilities = (List) modelDescription.modelParams.getOrDefault("capabilities", Collections.emptyList());
        modelDescription.artifacts = (Map) descriptionMap.getOrDefault("artifacts", new HashMap<>());

        return modelDescription;
    }


    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ModelDescription)) {
            return false;
        }

        final ModelDescription modelDescription = (ModelDescription) other;
        // Compares all seven fields, and hashCode hashes the same set, so the two stay consistent.
        return Objects.equals(modelParams, modelDescription.modelParams)
                && Objects.equals(artifacts, modelDescription.artifacts)
                && Objects.equals(capabilities, modelDescription.capabilities)
                && Objects.equals(modelClass, modelDescription.modelClass)
                && Objects.equals(workflowGenerationTask, modelDescription.workflowGenerationTask)
                && Objects.equals(gav, modelDescription.gav)
                && Objects.equals(taskType, modelDescription.taskType);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(modelParams, artifacts, capabilities, modelClass, workflowGenerationTask, gav, taskType);
    }
}
