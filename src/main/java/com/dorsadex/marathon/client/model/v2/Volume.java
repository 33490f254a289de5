/*
 * Volume entry of a Container, giving the mount path inside it and the access mode; LocalVolume
 * extends it with a host path.
 */
package com.dorsadex.marathon.client.model.v2;

/**
 * Volume mounted into a container.
 */
public class Volume {
    private String containerPath;
    private String mode;

    public String getContainerPath() {
        return containerPath;
    }

    public void setContainerPath(String containerPath) {
        this.containerPath = containerPath;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
