/*
 * Activiti execution listener that logs the start of a sub-process together with its variables,
 * masking the values of configured secure parameters through LoggingUtils before they are written.
 */
package com.dorsadex.nlp.uima.workflow.listener;

import com.dorsadex.nlp.uima.workflow.logging.LoggingUtils;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallableSubProcessStartListener implements ExecutionListener {
    private static final Logger logger = LoggerFactory.getLogger(CallableSubProcessStartListener.class);

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        // do not log activities for the main process, only sub-processes
        if (execution.getParentId() == null) {
            // A null parent id marks the top-level process instance, which gets no start line.
            return;
        }

        // The message is built by string concatenation, so masking and formatting run even when
        // info logging is disabled.
        logger.info(" ---> Start: Subprocess with executionId = " + execution.getId() + " started with parameters: " + LoggingUtils.screenSecureVariables(execution.getVariables()));
    }

}
