/*
 * Holds one health status, set through the constructor and read through its getter;
 * @ConstructorProperties lets mappers bind "status" to that constructor.
 */
package com.dorsadex.vds.local.service.dto;

import com.dorsadex.vds.local.service.enums.HealthStatus;

import java.beans.ConstructorProperties;

public class HealthResponse {

    private HealthStatus status;

    public HealthStatus getStatus() {
        return status;
    }

    @ConstructorProperties({"status"})
    public HealthResponse(HealthStatus status) {
        this.status = status;
    }
}
