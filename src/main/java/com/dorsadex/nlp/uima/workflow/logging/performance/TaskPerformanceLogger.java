/*
 * Writes one info-level log record per finished workflow task. The record joins with '|' the Egid,
 * experiment id, fold name, task name, start and end times, and the class that did the work. The
 * Egid, experiment and fold values are read through an ActivitiUtils built over the given process
 * engine.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import com.dorsadex.nlp.uima.workflow.task.TaskSpecification;
import com.dorsadex.nlp.uima.workflow.task.pipeline.UimaTask;
import com.dorsadex.nlp.uima.workflow.util.ActivitiUtils;

import java.util.StringJoiner;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log task performance statistic.
 */
public class TaskPerformanceLogger {
    private static final Logger logger = LoggerFactory.getLogger(TaskPerformanceLogger.class);
    protected ActivitiUtils activitiUtils;

    public TaskPerformanceLogger(ProcessEngine engine) {
        activitiUtils = new ActivitiUtils(engine);
    }

    public void logTaskPerformance(long startTime, Task task, TaskSpecification taskSpec) {
        StringJoiner sj = new StringJoiner("|");
        sj.add(activitiUtils.getEgid(task));
        String experimentId = activitiUtils.getBestExperimentId(task);
        // A non-blank best-experiment id takes precedence and gets the ' (Best Experiment) - Full
        // TS' suffix. Otherwise the plain experiment id is logged.
        if (StringUtils.isNotBlank(experimentId)) {
            experimentId = experimentId + " (Best Experiment) - Full TS";
        } else {
            experimentId = activitiUtils.getExperimentId(task);
        }
        sj.add(experimentId);
        sj.add(activitiUtils.getFoldName(task));
        sj.add(task.getName());
        sj.add(Long.toString(startTime));
        // The end time is read here as epoch milliseconds, so startTime must come from the same
        // clock. For example, 1000 and 4500 mean the task ran 3.5 s.
        sj.add(Long.toString(System.currentTimeMillis()));

        String taskClass = taskSpec.getTaskClass();
        // When the task class name ends with UimaTask's simple name, the pipelineBuilderClass
        // parameter is logged instead of that class name.
        if (taskClass.endsWith(UimaTask.class.getSimpleName())) {
            taskClass = (String) taskSpec.getParams().get("pipelineBuilderClass");
        }
        sj.add(taskClass);

        logger.info("{}", sj);
    }

}
