/*
 * Activiti execution listener that registers a named semaphore with a permit limit and the number
 * of branches leaving the activity where it fires. The limit travels as text, which is why
 * buildParams stores it with String.valueOf and notify parses it back.
 */
package com.dorsadex.vds.workflow.semaphore.listener;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.vds.workflow.semaphore.SemaphoreService;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class SemaphoreRegisterListener implements ExecutionListener {
    private final static Logger logger = LoggerFactory.getLogger(SemaphoreReleaseListener.class);

    private Expression semaphoreId;
    private Expression limit;

    transient private SemaphoreService service;

    public SemaphoreRegisterListener() {
        this(SemaphoreService.getService());
    }

    SemaphoreRegisterListener(SemaphoreService service) {
        this.service = service;
    }

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        String semaphoreIdStr = (String) semaphoreId.getValue(execution);
        // The expression must yield a String; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int limitInt = Integer.parseInt((String) limit.getValue(execution));

        logger.info("Register semaphore {} with limit={}", semaphoreIdStr, limitInt);

        // Casting to the engine's ExecutionEntity gives access to the current activity; a gateway
        // with three outgoing flows, for example, registers 3 branches.
        int numBranches = ((ExecutionEntity) execution)
                .getActivity()
                .getOutgoingTransitions()
                .size();

        service.registerSemaphore(semaphoreIdStr, limitInt, numBranches);
    }

    public static Map<String, String> buildParams(String semaphoreId, int limit) {
        return ImmutableMap.of(
                "semaphoreId", semaphoreId,
                "limit", String.valueOf(limit)
        );
    }
}
