/*
 * Outcome of one task, addressed back to its task by uuid and type. The success and failed
 * factories cover the usual cases through the Builder, which writes straight into the private
 * fields. A successful result carries data and a null error; a failed one carries an error and
 * null data.
 */
package com.dorsadex.spa.core.execution.api.task;

import java.util.HashMap;
import java.util.Map;

/**
 * What a worker sends back for a task: its status, and the data on success or the error on failure.
 */
public class TaskResult<T> {

    private String taskUuid;
    private String taskType;
    private TaskStatus status;
    private T data;
    private TaskError error;
    /**
     * Independent of the input's metadata: neither factory nor the Builder copies it, so the
     * result starts with an empty map.
     */
    private final Map<String, Object> metadata = new HashMap<>();

    /**
     * Copies only taskUuid and taskType from the input; error stays null and the input's name,
     * data and metadata are not carried over.
     */
    public static <T> TaskResult<T> success(TaskInput<?> input, T data) {
        return new Builder<T>().task(input).status(TaskStatus.SUCCESS).data(data).build();
    }

    /**
     * Same addressing as success, with data left null. T is free, so the result fits any
     * executor's output type.
     */
    public static <T> TaskResult<T> failed(TaskInput<?> input, TaskError error) {
        return new Builder<T>().task(input).status(TaskStatus.FAILED).error(error).build();
    }

    public String getTaskUuid() {
        return taskUuid;
    }

    public String getTaskType() {
        return taskType;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public TaskError getError() {
        return error;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public TaskResult<T> addMetadata(String key, Object value) {
        metadata.put(key, value);
        return this;
    }

    public static class Builder<T> {
        /**
         * Each builder owns one result, and build() returns that same object without copying, so
         * setters called after build() still change it.
         */
        private final TaskResult<T> result = new TaskResult<>();

        public Builder<T> task(TaskInput<?> input) {
            // The input must not be null; its uuid and type are read at once.
            result.taskUuid = input.getTaskUuid();
            result.taskType = input.getTaskType();
            return this;
        }

        public Builder<T> status(TaskStatus status) {
            result.status = status;
            return this;
        }

        public Builder<T> data(T data) {
            result.data = data;
            return this;
        }

        public Builder<T> error(TaskError error) {
            result.error = error;
            return this;
        }

        public TaskResult<T> build() {
            return result;
        }
    }
}
