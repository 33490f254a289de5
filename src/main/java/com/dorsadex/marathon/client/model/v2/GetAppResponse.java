/*
 * Holds the single app that Jackson reads from the "app" key of the answer.
 */
package com.dorsadex.marathon.client.model.v2;

/**
 * Answer of GET /v2/apps/{id}.
 */
public class GetAppResponse {
    private App app;

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }
}
