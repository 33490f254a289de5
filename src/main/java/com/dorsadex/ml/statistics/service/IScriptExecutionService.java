package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.utils.ScriptsParams;

import java.util.List;

import org.springframework.core.io.Resource;

public interface IScriptExecutionService {
    /**
     * Get properly sorted list of R scripts by the prefix in their names.
     *
     * @param pathToScripts - path to directory containing R scripts.
     * @return list of R scripts.
     */
    List<Resource> getScripts(String pathToScripts);

    /**
     * Runs scripts in list order, so pass the list from getScripts to keep the prefix ordering.
     */
    void executeScripts(List<Resource> scripts, ScriptsParams params);
}
