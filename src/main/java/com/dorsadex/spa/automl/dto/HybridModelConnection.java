/*
 * Pairs a condition with the id of the model to run next, as one entry in HybridModel's
 * connections. Both fields are plain strings with no logic.
 */
package com.dorsadex.spa.automl.dto;

/**
 * A link of a hybrid model: when the condition holds on a model's result, the model with the
 * destination id runs next.
 */
public class HybridModelConnection {
    private String condition;
    private String destination;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
