package com.dorsadex.vds.sdk.api.hypermodel.pipeline;

import java.util.HashMap;
import java.util.Map;

/**
 * A descriptor of a {@link Task}.
 * It is used by pipeline (see {@link Pipeline}) to initialize a {@link Task}.
 *
 * @param <T> type of a task
 */
public class TaskDescriptor<T extends Task> {
    protected Class<T> taskClass;
    protected Map<String, Object> parameters = new HashMap<>();

    /**
     * Creates descriptor and populate it with the specified task class.
     * Task class is used to create a task instance.
     *
     * @param taskClass task class
     */
    public TaskDescriptor(Class<T> taskClass) {
        this.taskClass = taskClass;
    }

    /**
     * Gets task class.
     *
     * @return task class
     */
    public Class<T> getTaskClass() {
        return taskClass;
    }

    /**
     * Gets task parameters.
     *
     * @return task parameters
     */
    public Map<String, Object> getParameters() {
        // This is the live map, not a copy, so changes made through it change the descriptor's
        // parameters.
        return parameters;
    }

    /**
     * Adds a task parameter
     *
     * @return itself
     */
    public TaskDescriptor<T> parameter(String name, Object value) {
        // Using the same name again replaces the earlier value.
        this.parameters.put(name, value);
        return this;
    }
}
