package com.dorsadex.spa.core.workflow.execution;

import com.dorsadex.spa.core.workflow.constant.WorkflowGlobalConstant;
import com.dorsadex.spa.core.workflow.exception.WorkflowException;
import com.dorsadex.vds.workflow.semaphore.SemaphoreService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys a BPMN workflow file on the given engine, starts its process with the given variables
 * and waits until no process instance is active, while the {@link ExecutionService} runs the tasks.
 * When the engine already holds process instances (a restarted run on the same H2 database), they
 * are resumed instead. The engine is left open: its owner closes it.
 */
public class WorkflowExecutor {
    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecutor.class);

    private static final long POLL_INTERVAL_MS = 1000;

    private final ExecutionService executionService;
    private final ProcessEngine processEngine;
    private volatile boolean running = false;

    public WorkflowExecutor(ExecutionService executionService, ProcessEngine processEngine) {
        this.executionService = executionService;
        this.processEngine = processEngine;
    }

    public void runWorkflow(File workflowFile, Map<String, Object> params) throws Exception {
        running = true;
        try {
            run(workflowFile, params);
        } finally {
            running = false;
        }
    }

    /**
     * Stops running tasks of a workflow in progress (for a job that is being shut down). True when
     * nothing runs or every task ended within a minute.
     */
    public boolean stopAndWaitForCompletion() {
        if (!running) {
            return true;
        }
        executionService.stop();
        try {
            return executionService.waitForTaskCompletion(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void run(File workflowFile, Map<String, Object> params) throws Exception {
        RuntimeService runtimeService = processEngine.getRuntimeService();
        Object workingFolder = params.get(WorkflowGlobalConstant.PARAM_WORKING_FOLDER);
        if (workingFolder != null) {
            SemaphoreService.getService().init(Paths.get(workingFolder.toString()), processEngine);
        }
        executionService.start();

        if (runtimeService.createProcessInstanceQuery().list().isEmpty()) {
            Deployment deployment = processEngine.getRepositoryService().createDeployment()
                    .name(workflowFile.getName())
                    .addString("workflow.bpmn", FileUtils.readFileToString(workflowFile, StandardCharsets.UTF_8))
                    .deploy();
            String processKey = processEngine.getRepositoryService().createProcessDefinitionQuery()
                    .deploymentId(deployment.getId()).singleResult().getKey();
            ProcessInstance process = runtimeService.startProcessInstanceByKey(processKey, params);
            logger.info("Started process {}", process.getProcessInstanceId());
        } else {
            executionService.processExistingTasks();
        }

        while (!runtimeService.createProcessInstanceQuery().active().list().isEmpty()) {
            Thread.sleep(POLL_INTERVAL_MS);
        }
        executionService.stop();
        executionService.waitForTaskCompletion(1, TimeUnit.MINUTES);

        if (executionService.getFailedTask() != null) {
            throw new WorkflowException("Workflow failed at task '" + executionService.getFailedTask().getName() + "'",
                    executionService.getFailedTaskException());
        }
    }
}
