/*
 * Uses an Activiti process engine to route a task's failure to an error handler. sendErrorMessage
 * resolves the task's execution inside a manually created command context. It climbs parent
 * executions until one has a message subscription named subprocessError. It then delivers that
 * message through the runtime service once the context is released.
 */
package com.dorsadex.nlp.uima.workflow.composer;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.task.Task;

/**
 * Walks up the execution hierarchy to find the nearest execution
 * subscribed to sub process error messages and sends the error message to it.
 */
public class ProcessErrorDispatcher {

    public static final String PROCESS_ERROR_MESSAGE = "subprocessError";
    public static final String PROCESS_ERROR_EVENT_NAME = "ErrorSignal";


    private final ProcessEngine processEngine;

    public ProcessErrorDispatcher(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    /**
     * Returns false when no execution in the chain subscribes, and in that case nothing is sent.
     */
    public boolean sendErrorMessage(Task bpTask) {
        String executionWithHandler = findExecutionWithErrorHandler(bpTask.getExecutionId());
        if (executionWithHandler != null) {
            processEngine.getRuntimeService().messageEventReceived(PROCESS_ERROR_MESSAGE, executionWithHandler);
            return true;
        }
        return false;
    }

    private String findExecutionWithErrorHandler(String currentExecutionId) {
        try {
            // ExecutionEntity loads its subscriptions and parent through the thread-bound Context.
            // The lookup and the recursive walk therefore only work while this context is set.
            prepareContext();

            ExecutionEntity execution = (ExecutionEntity) processEngine.getRuntimeService().createExecutionQuery()
                    .executionId(currentExecutionId)
                    .singleResult();

            return findExecutionWithErrorHandler(execution);
        } finally {
            releaseContext();
        }
    }

    /**
     * Checks the current execution first, so the nearest subscribed ancestor wins over higher
     * ones.
     */
    private String findExecutionWithErrorHandler(ExecutionEntity execution) {
        boolean subscribed = execution.getEventSubscriptions().stream()
                .anyMatch(e -> "message".equals(e.getEventType())
                        && PROCESS_ERROR_MESSAGE.equals(e.getEventName()));

        if (subscribed) {
            return execution.getId();
        }

        // guard against an execution being its own parent
        if ((execution.getParent() != null) && (execution.getParent() != execution)) {
            return findExecutionWithErrorHandler(execution.getParent());
        }
        return null;
    }

    private void prepareContext() {
        // The context is created without a command, only to make entity lazy-loading possible on
        // this thread.
        CommandContext context = ((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration()).getCommandContextFactory().createCommandContext(null);
        Context.setCommandContext(context);
        Context.setProcessEngineConfiguration((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration());
    }

    private void releaseContext() {
        try {
            // The finally block clears the thread-local context and configuration even if closing
            // fails. This keeps later work on the thread from seeing a stale context.
            Context.getCommandContext().close();
        } finally {
            Context.removeCommandContext();
            Context.removeProcessEngineConfiguration();
        }
    }
}
