package com.dorsadex.ml.statistics.service;

/**
 * Triggers extract refreshes on a Tableau server. The one-argument overload takes no connection
 * details, so the implementation must supply them; the long overload takes user, key, API version,
 * project, extract path and token per call.
 */
public interface ITableauService {
    /**
     * Launch refresh job of Tableau extract at the server
     *
     * @param isFullRefresh - depending on the value of the parameter will be refreshed the full data of the project
     *                      or incremented.
     */
    void scheduleExtractRefreshOnServer(boolean isFullRefresh);

    /**
     * Launch refresh job of Tableau extract at the server
     *
     * @param isFullRefresh      - depending on the value of the parameter will be refreshed the full data of the project
     *                           or incremented.
     * @param userName           - name of the user on Tableau server
     * @param license            - server client key
     * @param urlNewTableauAPI   - API REST version
     * @param projectName        - name of the Tableau project
     * @param extractsPathOnDisk - path to the extracts on the disk of the server
     * @param token              - unique token needed to authenticate
     */
    void scheduleExtractRefreshOnServer(boolean isFullRefresh, String userName, String license, String urlNewTableauAPI,
                                        String projectName, String extractsPathOnDisk, String token);
}
