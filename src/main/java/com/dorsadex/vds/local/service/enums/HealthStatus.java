/*
 * Health states reported by the health endpoint, with OK as the only one.
 */
package com.dorsadex.vds.local.service.enums;

public enum HealthStatus {
    OK(0);

    HealthStatus(int code) {
    }
}
