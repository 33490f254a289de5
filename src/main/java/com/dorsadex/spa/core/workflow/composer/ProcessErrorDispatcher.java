/*
 * Routes a task failure to the nearest enclosing execution that waits for the "subprocessError"
 * message. It binds a command context to the current thread, loads the task's execution and walks
 * up the parent executions checking their message subscriptions. It then releases the context and,
 * if a match was found, delivers the message through the runtime service. Returns false when no
 * execution on the chain subscribes.
 */
package com.dorsadex.spa.core.workflow.composer;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.task.Task;

public class ProcessErrorDispatcher {
	public static final String PROCESS_ERROR_MESSAGE = "subprocessError";
	public static final String PROCESS_ERROR_EVENT_NAME = "ErrorSignal";
	private final ProcessEngine processEngine;

	public ProcessErrorDispatcher(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	public boolean sendErrorMessage(Task bpTask) {
		String executionId = findExecutionWithErrorHandler(bpTask.getExecutionId());
		if (executionId != null) {
			processEngine.getRuntimeService().messageEventReceived(PROCESS_ERROR_MESSAGE, executionId);
			return true;
		}

		return false;
	}

	private String findExecutionWithErrorHandler(String currentExecutionId) {
		try {
			// The entity getters used below, getEventSubscriptions and getParent, read through the
			// thread's command context. The context is therefore set up before the query and
			// released in finally even if the lookup throws.
			prepareContext();
			ExecutionEntity execution = (ExecutionEntity)processEngine.getRuntimeService().createExecutionQuery()
					.executionId(currentExecutionId).singleResult();
			return findExecutionWithErrorHandler(execution);
		} finally {
			releaseContext();
		}
	}

	private String findExecutionWithErrorHandler(ExecutionEntity execution) {
		boolean test = execution.getEventSubscriptions().stream()
				.anyMatch(e -> "message".equals(e.getEventType()) && PROCESS_ERROR_MESSAGE.equals(e.getEventName()));

		if (test) {
			return execution.getId();
		}

		// Stops the recursion at an execution with no parent, or at one whose parent is itself,
		// and reports no handler with null.
		if (execution.getParent() != null && execution.getParent() != execution) {
			return findExecutionWithErrorHandler(execution.getParent());
		} else {
			return null;
		}
	}

	private void prepareContext() {
		CommandContext commandContext = ((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration())
				.getCommandContextFactory().createCommandContext(null);
		Context.setCommandContext(commandContext);
		Context.setProcessEngineConfiguration((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration());
	}

	/**
	 * Closes the command context, then removes it and the engine configuration from the thread.
	 */
	private void releaseContext() {
		try {
			Context.getCommandContext().close();
		} finally {
			Context.removeCommandContext();
			Context.removeProcessEngineConfiguration();
		}
	}
}
