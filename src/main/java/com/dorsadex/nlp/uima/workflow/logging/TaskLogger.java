/*
 * Writes a log trail for Activiti tasks: start, skip, end and error lines, with process and task
 * variables masked by LoggingUtils. The start line lists only process variables that are new or
 * changed since earlier taskStart calls on the same instance, tracked in a map this logger keeps,
 * while the error line lists all process variables. Experiment id, fold name and task variables
 * come from ActivitiUtils.
 */
package com.dorsadex.nlp.uima.workflow.logging;

import com.dorsadex.nlp.uima.workflow.util.ActivitiUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskLogger {

    private final static Logger logger = LoggerFactory.getLogger(TaskLogger.class);

    private ActivitiUtils activitiUtils;

    /**
     * Last value seen for each process variable across all tasks started through this instance;
     * entries are added or overwritten but never removed.
     */
    private Map<String, Object> processVariables;

    public TaskLogger(ProcessEngine engine) {
        activitiUtils = new ActivitiUtils(engine);
        processVariables = new HashMap<>();
    }

    public void taskStart(Task task) {
        logger.info(LoggingUtils.getTaskStartLogRecord(task.getName(), activitiUtils.getExperimentId(task), activitiUtils.getFoldName(task)));
        logger.info("Task-specific process variables: {}", LoggingUtils.screenSecureVariables(getTaskSpecificProcessVariables(task)));
        logger.info("Task variables: {}", LoggingUtils.screenSecureVariables(activitiUtils.getTaskVariables(task)));
    }

    public void taskSkip(Task task) {
        logger.info("---- Skip: {} due to skip condition", task.getName());
    }

    public void taskEnd(Task task, long time) {
        logger.info(LoggingUtils.getTaskEndLogRecord(task.getName(), activitiUtils.getExperimentId(task), time));
    }

    public void taskError(Task task, Throwable error) {
        logger.error(" !!!! Error occurred during: {} execution", task.getName(), error);
        logger.info("Process variables: {}", LoggingUtils.screenSecureVariables(task.getProcessVariables()));
        logger.info("Task variables: {}", LoggingUtils.screenSecureVariables(activitiUtils.getTaskVariables(task)));
    }

    /**
     * Calculates the difference between previous and current task's process variables and returns it as a result.
     *
     * @param task current task
     * @return process variables which have been added or changed by the current task
     */
    private synchronized Map<String, Object> getTaskSpecificProcessVariables(Task task) {
        // Synchronized because processVariables is shared by all callers of this instance.
        // Example: stored {a=1}, task has {a=1, b=2}, so the delta is {b=2} and b=2 is stored.
        Map<String, Object> delta = new HashMap<>();
        for (Map.Entry<String, Object> taskEntry : task.getProcessVariables().entrySet()) {
            String key = taskEntry.getKey();
            Object value = taskEntry.getValue();
            // A key whose stored value is null counts as changed every time, so a variable held at
            // null appears in each taskStart delta.
            if (processVariables.get(key) == null || !Objects.equals(value, processVariables.get(key))) {
                delta.put(key, value);
                processVariables.put(key, value);
            }
        }
        return delta;
    }

}
