/*
 * Runs one statistics calculation task. It parses the task data into a request, reads the type of
 * the hypermodel class named in the request parameters, and hands the request to the IE or the
 * classification statistics service. It then returns a success result that carries the input
 * metadata. Any exception from parsing, instantiation or calculation is logged with the task uuid
 * and raw data, then returned as a failed result instead of propagating.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.statistics;

import com.google.gson.Gson;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

/**
 * Registered for "statistics-calculation-task". Task data is the request JSON, and a successful
 * result carries an empty string.
 */
@WorkerExecutor(taskType = StatisticsCalculationWorker.TASK_TYPE)
@Profile("execute")
public class StatisticsCalculationWorker implements TaskExecutor<String, String> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String TASK_TYPE = "statistics-calculation-task";

    @Autowired
    private ClassificationExecutionStatisticsService classificationExecutionStatisticsService;
    @Autowired
    private IeExecutionStatisticsService ieExecutionStatisticsService;


    @Override
    public TaskResult<String> execute(TaskInput<String> taskInput) {
        try {
            // Malformed JSON throws here and ends in the catch below as a failed result.
            StatisticsCalculationRequest request = new Gson().fromJson(taskInput.getData(), StatisticsCalculationRequest.class);
            calculate(request);
            TaskResult<String> result = TaskResult.success(taskInput, "");
            // Input metadata is copied onto the result so that it passes through to whoever reads
            // the result.
            result.getMetadata().putAll(taskInput.getMetadata());
            return result;
        } catch (Exception e) {
            logger.error("Failed task [{}] :{}", taskInput.getTaskUuid(), taskInput.getData(), e);
            // The error is reported through the result rather than rethrown, so the caller sees
            // failure only via TaskResult.
            return TaskResult.failed(taskInput, TaskError.from(e));
        }
    }

    private void calculate(StatisticsCalculationRequest request) throws Exception {
        // The parameter must be a string naming a class loadable here with a public no-argument
        // constructor. Otherwise the cast, lookup or instantiation throws and the task fails.
        String hyperModelClass = (String) request.getParameters().get("hyperModelClass");
        // The hypermodel is created here only to read its type. The chosen service creates its own
        // instance again.
        Hypermodel model = (Hypermodel) Class.forName(hyperModelClass).newInstance();
        ModelType modelType = model.getType();
        if (modelType == ModelType.IE) {
            ieExecutionStatisticsService.calculate(request);
        } else if (modelType == ModelType.CLASSIFICATION) {
            classificationExecutionStatisticsService.calculate(request);
        } else {
            // Any other type, including a null type, reaches here, and the task fails with this
            // message.
            throw new IllegalArgumentException(String.format(
                    "%s model type is not supported for extraction statistics calculation.", modelType));
        }
    }
}
