/*
 * Immutable triple naming a trained model by its experiment group and its hypermodel code and
 * version; all values are stored as given.
 */
package com.dorsadex.vds.sdk.nlp.component.model;

/**
 * Identity of a trained model: the experiment group it belongs to and the code and version of its
 * hypermodel.
 */
public class ModelInfo {

    private final String experimentGroupId;
    private final String hypermodelCode;
    private final String hypermodelVersion;

    public ModelInfo(String experimentGroupId, String hypermodelCode, String hypermodelVersion) {
        this.experimentGroupId = experimentGroupId;
        this.hypermodelCode = hypermodelCode;
        this.hypermodelVersion = hypermodelVersion;
    }

    public String getExperimentGroupId() {
        return experimentGroupId;
    }

    public String getHypermodelCode() {
        return hypermodelCode;
    }

    public String getHypermodelVersion() {
        return hypermodelVersion;
    }
}
