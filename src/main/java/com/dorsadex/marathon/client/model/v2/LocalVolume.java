/*
 * Volume subclass adding a host path; Jackson writes it together with the inherited container path
 * and mode.
 */
package com.dorsadex.marathon.client.model.v2;

/**
 * Volume backed by a path of the host.
 */
public class LocalVolume extends Volume {
    private String hostPath;

    public String getHostPath() {
        return hostPath;
    }

    public void setHostPath(String hostPath) {
        this.hostPath = hostPath;
    }
}
