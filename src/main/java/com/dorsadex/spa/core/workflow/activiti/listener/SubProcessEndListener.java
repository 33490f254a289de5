/*
 * Logs the id of each ending execution that has a parent. Executions with no parent are skipped,
 * so a process instance ending is not logged.
 */
package com.dorsadex.spa.core.workflow.activiti.listener;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubProcessEndListener implements ExecutionListener {
	private static final Logger logger = LoggerFactory.getLogger(SubProcessEndListener.class);

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		// A null parent id marks a process instance rather than a child execution.
		if (execution.getParentId() == null) {
			return;
		}

		logger.info(" <--- Finish: Subprocess with executionId = {}", execution.getId());
	}
}
