package com.dorsadex.vds.spring.boot;

import com.dorsadex.nlp.uima.workflow.task.management.MemoryManagementMonitor;
import com.dorsadex.nlp.uima.workflow.task.management.MemoryManagerService;

import org.springframework.boot.actuate.endpoint.Endpoint;

public class MemoryManagerStateEndpoint implements Endpoint<MemoryManagementMonitor.State> {
    @Override
    public String getId() {
        // The id names the endpoint, so renaming it changes the actuator path clients use.
        return "memoryManagerState";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSensitive() {
        return true;
    }

    @Override
    public MemoryManagementMonitor.State invoke() {
        // Fetched on every invoke; this endpoint keeps no state of its own.
        MemoryManagementMonitor.State memoryManagementState = MemoryManagerService.getInstance().getMemoryManagementState();
        return memoryManagementState;
    }
}
