/*
 * Stand-in for the Tableau server (not rebuilt): ITableauService of the ML statistics library.
 * It contacts no server; it logs and records every extract refresh it is asked for, so callers
 * and tests can see which refreshes were requested.
 */
package com.dorsadex.ml.statistics.tableau;

import com.dorsadex.ml.statistics.service.ITableauService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableauServiceStandIn implements ITableauService {

    private static final Logger LOG = LoggerFactory.getLogger(TableauServiceStandIn.class);

    /**
     * One entry per requested refresh: true for a full refresh, false for an incremental one.
     */
    private static final List<Boolean> REFRESHES = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void scheduleExtractRefreshOnServer(boolean isFullRefresh) {
        LOG.info("Tableau extract refresh requested (full: {}); no Tableau server here, recorded only", isFullRefresh);
        REFRESHES.add(isFullRefresh);
    }

    @Override
    public void scheduleExtractRefreshOnServer(boolean isFullRefresh, String userName, String license, String urlNewTableauAPI,
                                               String projectName, String extractsPathOnDisk, String token) {
        LOG.info("Tableau extract refresh requested for project {} (full: {}); no Tableau server here, recorded only",
                projectName, isFullRefresh);
        REFRESHES.add(isFullRefresh);
    }

    public static List<Boolean> getRefreshes() {
        return new ArrayList<>(REFRESHES);
    }
}
