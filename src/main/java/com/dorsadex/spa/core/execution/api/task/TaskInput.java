/*
 * Immutable envelope for one task, generic over its data type, plus a mutable metadata map.
 * Jackson builds it through the annotated constructor, and the worker reads the type to pick an
 * executor and the uuid and type to address the result.
 */
package com.dorsadex.spa.core.execution.api.task;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A task as the broker hands it to a worker: its id, type and name, the data the executor works on
 * and free metadata (for example _taskId, _taskName, _processId, _taskClass).
 */
public class TaskInput<T> {

    private final String taskUuid;
    private final String taskType;
    private final String taskName;
    private final T data;
    /**
     * Not a creator parameter, so the constructor never fills it; it starts empty and grows
     * through addMetadata.
     */
    private final Map<String, Object> metadata = new HashMap<>();

    /**
     * Jackson maps each parameter to the JSON property of the same name. The four fields are
     * final, so they never change after construction.
     */
    @JsonCreator
    public TaskInput(@JsonProperty("taskUuid") String taskUuid,
                     @JsonProperty("taskType") String taskType,
                     @JsonProperty("taskName") String taskName,
                     @JsonProperty("data") T data) {
        this.taskUuid = taskUuid;
        this.taskType = taskType;
        this.taskName = taskName;
        this.data = data;
    }

    public String getTaskUuid() {
        return taskUuid;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public T getData() {
        return data;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public TaskInput<T> addMetadata(String key, Object value) {
        // An existing key is overwritten, and the method returns this so calls can be chained.
        metadata.put(key, value);
        return this;
    }
}
