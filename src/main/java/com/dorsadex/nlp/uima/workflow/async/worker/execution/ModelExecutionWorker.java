/*
 * Handles "execution-task" tasks: it parses the task data as an ExecutionRequest and runs it
 * against the local model copy directory. The run's duration is added to the result, which is
 * returned either as-is or wrapped in an ExecutionResponse, depending on a metadata flag. The
 * input metadata is copied onto the successful TaskResult. Any exception is logged with the task
 * uuid and data, then returned as a failed TaskResult rather than thrown.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import com.google.gson.Gson;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@WorkerExecutor(taskType = ModelExecutionWorker.TASK_TYPE)
@Profile("execute")
public class ModelExecutionWorker implements TaskExecutor<String, String> {
    private static final Logger logger = LoggerFactory.getLogger(ModelExecutionWorker.class);

    public static final String TASK_TYPE = "execution-task";
    private static final String PROCESSING_TIME_PARAM = "processingTime";
    public static final String PARAM_PLAIN_EXECUTION_RESPONSE= "plainExecutionResponse";

    @Autowired
    private ModelExecutionService modelExecutionService;
    @Autowired
    private PreparationModelExecutionService preparationModelExecutionService;

    public TaskResult<String> execute(TaskInput<String> taskInput) {
        try {
            ExecutionRequest request = new Gson().fromJson(taskInput.getData(), ExecutionRequest.class);
            String targetModelDir = preparationModelExecutionService.getTargetModelDir();
            // The timing covers only executePipeline, not parsing or wrapping.
            long startProcessingTime = System.currentTimeMillis();
            String executionResult = modelExecutionService.executePipeline(request, targetModelDir);
            long processingTime = System.currentTimeMillis() - startProcessingTime;

            String modelResult;
            // When the flag is absent it counts as false, so the result gets wrapped. A present
            // value that is not a Boolean throws ClassCastException, which the catch turns into a
            // failed result.
            if ((Boolean) taskInput.getMetadata().getOrDefault(PARAM_PLAIN_EXECUTION_RESPONSE, false)) {
                //return just execution response
                modelResult = addProcessingTime(executionResult, processingTime);
            } else {
                //wrap execution response into additional ExecutionResponse object
                ExecutionResponse response = new ExecutionResponse(addProcessingTime(executionResult, processingTime));
                modelResult = GsonUtils.GSON.toJson(response);
            }

            TaskResult<String> result = TaskResult.success(taskInput, modelResult);
            // On duplicate keys, putAll overwrites whatever the success result already held.
            result.getMetadata().putAll(taskInput.getMetadata());
            return result;
        } catch (Exception e) {
            logger.error("Failed task [{}] :{}", taskInput.getTaskUuid(), taskInput.getData(), e);
            return TaskResult.failed(taskInput, TaskError.from(e));
        }
    }

    /**
     * Example: the result {"label":"x"} with 42 ms gains a processingTime entry of 42. If the
     * result is not a JSON object, or parses to null (for example the text "null"), the exception
     * is swallowed and the string is returned unchanged, without timing.
     */
    private String addProcessingTime(String executionResult, long processingTime) {
        try {
            Map<String, Object> resultMap = GsonUtils.GSON.fromJson(executionResult, GsonUtils.TYPE_MAP_STRING_OBJECT);
            resultMap.put(PROCESSING_TIME_PARAM, processingTime);
            return GsonUtils.GSON.toJson(resultMap);
        } catch (Exception e) {
            return executionResult;
        }
    }

}
