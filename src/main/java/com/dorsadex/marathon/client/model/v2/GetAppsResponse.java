/*
 * Holds the list read from the answer's "apps" key; null if that key is absent.
 */
package com.dorsadex.marathon.client.model.v2;

import java.util.List;

/**
 * Answer of GET /v2/apps.
 */
public class GetAppsResponse {
    private List<App> apps;

    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }
}
