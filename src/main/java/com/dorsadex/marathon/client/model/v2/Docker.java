/*
 * Docker settings nested in a Container: the image to run and whether to force a pull.
 */
package com.dorsadex.marathon.client.model.v2;

/**
 * Docker image of a container.
 */
public class Docker {
    private String image;
    /**
     * Boxed, so when unset it is null and not written.
     */
    private Boolean forcePullImage;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Boolean getForcePullImage() {
        return forcePullImage;
    }

    public void setForcePullImage(Boolean forcePullImage) {
        this.forcePullImage = forcePullImage;
    }
}
