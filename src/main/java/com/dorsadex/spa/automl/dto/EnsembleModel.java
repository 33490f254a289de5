/*
 * Mutable bean for one ensemble model, with only getters and setters and no logic. Sub models are
 * themselves EnsembleModel instances, so the description nests to any depth: the primary model at
 * the top and the models it combines below it.
 */
package com.dorsadex.spa.automl.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of an ensemble model, as passed in the "ensemble" process parameter: the primary
 * model (hypermodel code and version, trained id) and the sub models whose results it combines.
 */
public class EnsembleModel {
    private String id;
    private String code;
    private String version;
    private String trainedId;
    /**
     * Starts as an empty list, so a model given no sub models returns an empty list rather than
     * null; setModels replaces the list itself, not its contents.
     */
    private List<EnsembleModel> models = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTrainedId() {
        return trainedId;
    }

    public void setTrainedId(String trainedId) {
        this.trainedId = trainedId;
    }

    public List<EnsembleModel> getModels() {
        return models;
    }

    public void setModels(List<EnsembleModel> models) {
        this.models = models;
    }
}
