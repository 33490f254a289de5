/*
 * Activiti execution listener that logs the end of a sub-process by its execution id; executions
 * without a parent, meaning the main process, produce no log line.
 */
package com.dorsadex.nlp.uima.workflow.listener;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubProcessEndListener implements ExecutionListener {
    private static final Logger logger = LoggerFactory.getLogger(SubProcessEndListener.class);

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        // do not log activities for the main process, only sub-processes
        if (execution.getParentId() == null) {
            return;
        }

        // The executionId lets this line be matched with the "---> Start" line from the start
        // listeners.
        logger.info(" <--- Finish: Subprocess with executionId = " + execution.getId());
    }

}
