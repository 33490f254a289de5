/*
 * Activiti execution listener that hands a process's permit back to a named semaphore through the
 * service whenever it fires. It takes the same two field expressions as the acquire listener, and
 * buildParams produces the same keys, so both can be declared with one parameter shape.
 */
package com.dorsadex.vds.workflow.semaphore.listener;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.vds.workflow.semaphore.SemaphoreService;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.delegate.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SemaphoreReleaseListener implements ExecutionListener {
    private final static Logger logger = LoggerFactory.getLogger(SemaphoreReleaseListener.class);
    private Expression semaphoreId;
    private Expression processId;
    /**
     * Transient, so it is not serialized with the listener. It comes from
     * SemaphoreService.getService() unless the package-private constructor passes another service.
     */
    transient private SemaphoreService service;

    public SemaphoreReleaseListener() {
        this(SemaphoreService.getService());
    }

    SemaphoreReleaseListener(SemaphoreService service) {
        this.service = service;
    }

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        String semaphoreIdStr = (String) semaphoreId.getValue(execution);
        String processIdStr = (String) processId.getValue(execution);

        logger.info("Release permission {}", processIdStr);
        service.releasePermission(semaphoreIdStr, processIdStr);
    }

    public static Map<String, String> buildParams(String semaphoreId, String processId) {
        return ImmutableMap.of(
                "semaphoreId", semaphoreId,
                "processId", processId
        );
    }
}
