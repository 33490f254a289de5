/*
 * Logs the id and variables of each starting execution that has a parent. Executions with no
 * parent, such as the process instance itself, are skipped.
 */
package com.dorsadex.spa.core.workflow.activiti.listener;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubProcessStartListener implements ExecutionListener {
	private static final Logger logger = LoggerFactory.getLogger(SubProcessStartListener.class);

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (execution.getParentId() == null) {
			return;
		}

		logger.info(" ---> Start: Subprocess with executionId = {} started with parameters: {}",
				execution.getId(), execution.getVariables());
	}
}
