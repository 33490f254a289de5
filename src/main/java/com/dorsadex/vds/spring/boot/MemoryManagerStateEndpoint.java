/*
 * Adds a read-only actuator endpoint, memoryManagerState, which returns the memory-management
 * state held by the MemoryManagerService singleton.
 */
package com.dorsadex.vds.spring.boot;

import com.dorsadex.nlp.uima.workflow.task.management.MemoryManagementMonitor;
import com.dorsadex.nlp.uima.workflow.task.management.MemoryManagerService;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.stereotype.Component;

@Component
@Endpoint(id = "memoryManagerState")
public class MemoryManagerStateEndpoint {

    @ReadOperation
    public MemoryManagementMonitor.State invoke() {
        // Nothing is cached here, so each read asks the singleton for its current state.
        return MemoryManagerService.getInstance().getMemoryManagementState();
    }
}
