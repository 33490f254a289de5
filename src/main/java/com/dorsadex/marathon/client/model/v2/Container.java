/*
 * Container part of an App, nested in its JSON: type, Docker settings and volumes.
 */
package com.dorsadex.marathon.client.model.v2;

import java.util.List;

/**
 * Container an app runs in (type DOCKER or MESOS).
 */
public class Container {
    private String type;
    private Docker docker;
    /**
     * Elements may be LocalVolume; Jackson writes each by its runtime class, so hostPath goes out
     * with the Volume fields.
     */
    private List<Volume> volumes;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Docker getDocker() {
        return docker;
    }

    public void setDocker(Docker docker) {
        this.docker = docker;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    public void setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
    }
}
