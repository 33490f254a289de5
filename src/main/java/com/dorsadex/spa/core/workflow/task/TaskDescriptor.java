/*
 * Pairs a task class with parameters gathered in fluent style, so a task is described before any
 * instance exists.
 */
package com.dorsadex.spa.core.workflow.task;

import java.util.HashMap;
import java.util.Map;

public class TaskDescriptor<T extends Task> {
    protected Class<T> taskClass;

    protected Map<String, Object> parameters = new HashMap<>();

    public TaskDescriptor(Class<T> taskClass) {
        this.taskClass = taskClass;
    }

    public Class<T> getTaskClass() {
        return taskClass;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Returns this for chaining; a repeated name overwrites the earlier value.
     */
    public TaskDescriptor<T> parameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

}
