/*
 * Health check nested in an App, carrying only path and protocol; other health-check fields in an
 * answer are ignored by the client's mapper.
 */
package com.dorsadex.marathon.client.model.v2;

/**
 * Health check of an app.
 */
public class HealthCheck {
    private String path;
    private String protocol;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
