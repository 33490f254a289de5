/*
 * Runs one "training-task" job on a worker and turns it into a TaskResult. It first clears the
 * shared ComponentContext and marks the input as a training pipeline. It then creates the task
 * class named in the metadata by reflection and, for process tasks, attaches a fresh in-memory
 * context. Finally it runs the task. A process task returns its context variables, with global
 * ones prefixed by _GLOBAL_, while any other task returns an empty map. Success and failure both
 * copy the input metadata into the result metadata.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.training;

import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.workflow.constant.ProcessGlobalConst;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;
import com.dorsadex.spa.core.workflow.execution.BPContext;
import com.dorsadex.spa.core.workflow.execution.worker.BPMemoryContext;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Task;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;

/**
 * Spring builds this bean only when it is first needed, and never while the "execute" profile is
 * active. The taskType value is the same string as TASK_TYPE.
 */
@Lazy
@WorkerExecutor(taskType = "training-task")
@Profile("!execute")
public class TrainingTaskWorkerExecutor implements TaskExecutor<Map<String, Object>, Map<String, Object>> {
    private static final Logger logger = LoggerFactory.getLogger(TrainingTaskWorkerExecutor.class);

    public static final String TASK_TYPE = "training-task";

    /**
     * Keeps global variables apart from local ones in the result, e.g. a global "folds" is
     * returned as "_GLOBAL_folds".
     */
    public static final String GLOBAL_PARAM_PREFIX = "_GLOBAL_";

    @Override
    public TaskResult<Map<String, Object>> execute(TaskInput<Map<String, Object>> taskInput) {
        // Emptied before anything else, so state held in the ComponentContext singleton by an
        // earlier task on this worker is not carried into this one.
        cleanCaches();

        // These are read before the try block so that the failure log can also name the task; a
        // missing key only shows as null in the log lines.
        String taskId = (String) taskInput.getMetadata().get("_taskId");
        String taskName = (String) taskInput.getMetadata().get("_taskName");
        String egid = (String) taskInput.getMetadata().get("_processId");

        // Overwrites any pipelineType already present, and it does so before init receives the
        // data map, so the task always sees TRAINING.
        taskInput.getData().put(ProcessGlobalConst.PARAM_PIPELINE_TYPE, PipelineType.TRAINING.toString());

        // A new context is created on each call, so process variables never carry over between
        // executions.
        BPContext bpContext = new BPMemoryContext();
        try {
            String taskClassName = (String) taskInput.getMetadata().get("_taskClass");
            // The class needs a public no-argument constructor. A null or unknown name, or a class
            // that is not a Task, throws inside the try and becomes a failed result.
            Task task = (Task) Class.forName(taskClassName).newInstance();
            if (task instanceof BaseProcessTask) {
                BaseProcessTask baseProcessTask = (BaseProcessTask) task;
                baseProcessTask.setContext(bpContext);
                // Process tasks require "executionId" in the data; if it is absent, toString
                // throws and the task fails before it runs.
                String executionId = taskInput.getData().get("executionId").toString();
                baseProcessTask.setProcessVariable("executionId", executionId);
            }
            if (task instanceof BaseTask) {
                ((BaseTask) task).init(taskInput.getData());
            }

            logger.info("Start task  [{}] {}:{}", egid, taskId, taskName);
            task.execute();
            logger.info("Finish task [{}] {}:{}", egid, taskId, taskName);

            if (task instanceof BaseProcessTask) {
                // The map from the true call is copied unchanged. Each entry from the false call
                // is added with the prefix, so a key clash happens only if a true-call key already
                // starts with _GLOBAL_, and in that case the global value wins.
                Map<String, Object> localVariables = bpContext.getVariables(null, true);
                Map<String, Object> globalVariables = bpContext.getVariables(null, false);
                Map<String, Object> variables = new HashMap<>(localVariables);
                globalVariables.forEach((k, v) -> variables.put(GLOBAL_PARAM_PREFIX + k, v));
                TaskResult<Map<String, Object>> result = TaskResult.success(taskInput, variables);
                result.getMetadata().putAll(taskInput.getMetadata());
                return result;
            } else {
                TaskResult<Map<String, Object>> result = TaskResult.success(taskInput, Collections.emptyMap());
                result.getMetadata().putAll(taskInput.getMetadata());
                return result;
            }
        } catch (Exception e) {
            logger.info("Failed task [{}] {}:{}", egid, taskId, taskName, e);
            // The metadata is copied here as well, so a failed result carries the same identifiers
            // as a successful one.
            TaskResult<Map<String, Object>> result = TaskResult.failed(taskInput, TaskError.from(e));
            result.getMetadata().putAll(taskInput.getMetadata());
            return result;
        }
    }

    private void cleanCaches() {
        ComponentContext.getInstance().clear();
    }
}
