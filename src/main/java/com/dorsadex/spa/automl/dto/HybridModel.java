/*
 * Mutable bean for one node of a hybrid model, with only getters and setters and no logic. Sub
 * models are HybridModel instances, so the structure nests; each node's connections name the ids
 * of the models that may run after it.
 */
package com.dorsadex.spa.automl.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a hybrid model as written to its configuration file: the model (hypermodel code
 * and version, trained id), its sub models and the connections that lead from it to the next one.
 */
public class HybridModel {
    private String id;
    private String code;
    private String version;
    private String trainedId;
    /**
     * Starts empty, so a model without sub models returns an empty list instead of null; setModels
     * replaces the list object.
     */
    private List<HybridModel> models = new ArrayList<>();
    /**
     * Starts empty, so a node without outgoing links returns an empty list; each entry's
     * destination refers to another model's id.
     */
    private List<HybridModelConnection> connections = new ArrayList<>();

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

    public List<HybridModel> getModels() {
        return models;
    }

    public void setModels(List<HybridModel> models) {
        this.models = models;
    }

    public List<HybridModelConnection> getConnections() {
        return connections;
    }

    public void setConnections(List<HybridModelConnection> connections) {
        this.connections = connections;
    }
}
