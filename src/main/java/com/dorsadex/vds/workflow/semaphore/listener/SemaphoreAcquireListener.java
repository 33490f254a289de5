/*
 * Activiti execution listener that asks the semaphore service for a permit for a process and, only
 * when the permit is granted, has the service send that process a permission-acquired signal. Both
 * identifiers come from injected field expressions evaluated against the firing execution.
 * buildParams gives the matching map from field name to value.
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

public class SemaphoreAcquireListener implements ExecutionListener {
    private final static Logger logger = LoggerFactory.getLogger(SemaphoreReleaseListener.class);
    private Expression semaphoreId;
    private Expression processId;
    /**
     * Marked transient, so it is not serialized with the listener. The public constructor fills it
     * from SemaphoreService.getService().
     */
    transient private SemaphoreService service;

    public SemaphoreAcquireListener() {
        this(SemaphoreService.getService());
    }

    SemaphoreAcquireListener(SemaphoreService service) {
        this.service = service;
    }


    @Override
    public void notify(DelegateExecution execution) throws Exception {
        String semaphoreIdStr = (String) semaphoreId.getValue(execution);
        String processIdStr = (String) processId.getValue(execution);

        logger.info("Request permission for {}", processIdStr);

        boolean permissionAcquired = service.acquirePermission(semaphoreIdStr, processIdStr);

        // A refused request ends here, and no signal is sent.
        if (permissionAcquired) {
            logger.info("Acquried permission for {} ", processIdStr);
            service.sendPermissionAcquiredSignal(processIdStr);
        }
    }

    public static Map<String, String> buildParams(String semaphoreId, String processId) {
        return ImmutableMap.of(
                "semaphoreId", semaphoreId,
                "processId", processId
        );
    }


}
