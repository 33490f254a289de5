/*
 * Activiti execution listener that logs when a sub-process starts, with its variables after secure
 * values are masked; it matches CallableSubProcessStartListener except that the message uses SLF4J
 * placeholders.
 */
package com.dorsadex.nlp.uima.workflow.listener;

import com.dorsadex.nlp.uima.workflow.logging.LoggingUtils;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubProcessStartListener implements ExecutionListener {
    private static final Logger logger = LoggerFactory.getLogger(SubProcessStartListener.class);

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        // do not log activities for the main process, only sub-processes
        if (execution.getParentId() == null) {
            return;
        }

        // The arguments are evaluated before the call, so the variables map is masked even if info
        // logging is disabled.
        logger.info(" ---> Start: Subprocess with executionId = {} started with parameters:{}",
                execution.getId(), LoggingUtils.screenSecureVariables(execution.getVariables()));
    }

}
