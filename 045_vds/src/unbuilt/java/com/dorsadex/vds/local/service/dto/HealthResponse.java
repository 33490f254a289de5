/*
 * Holds a single health status, set once in the constructor and read back through its getter when
 * serialized.
 */
package com.dorsadex.vds.local.service.dto;

import com.dorsadex.vds.local.service.enums.HealthStatus;

public class HealthResponse {

    private HealthStatus status;

    public HealthResponse(HealthStatus status) {
        this.status = status;
    }

    public HealthStatus getStatus() {
        return status;
    }
}
