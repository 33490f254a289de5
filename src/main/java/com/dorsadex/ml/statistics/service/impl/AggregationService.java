/*
 * Runs the SQL aggregation scripts for one execution. init maps each parser type to a classpath
 * glob of .sql files. executeScripts resolves that glob through the script execution service and
 * runs the matching scripts with the execution id bound as a parameter.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.service.IAggregationService;
import com.dorsadex.ml.statistics.service.IScriptExecutionService;
import com.dorsadex.ml.statistics.utils.ScriptsParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class AggregationService implements IAggregationService {
    /**
     * CRF_FORMAT and CRF_JSON point to the same script directory, and this map is only written by
     * init.
     */
    Map<ParserTypes, String> scriptMap;
    @Autowired
    private IScriptExecutionService scriptExecutionService;

    private static final Logger LOG = LoggerFactory.getLogger(AggregationService.class);

    @Override
    @PostConstruct
    public void init() {
        scriptMap = new HashMap<>();
        scriptMap.put(ParserTypes.CRF_FORMAT, "classpath:/aggregation_scripts/*.sql");
        scriptMap.put(ParserTypes.SVM_FORMAT, "classpath:/svm_scripts/*.sql");
		scriptMap.put(ParserTypes.CRF_JSON, "classpath:/aggregation_scripts/*.sql");
        scriptMap.put(ParserTypes.TCC_FORMAT, "classpath:/tcc_scripts/*.sql");
    }

    @Override
    public void executeScripts(Long executionId, ParserTypes type) {
        String pattern = scriptMap.get(type);
        // A type with no entry, including a null type, silently uses the CRF scripts, so a new
        // parser type needs its own entry here to get different aggregation.
        if (pattern == null) {
            LOG.warn("Can not find scripts for type {}. Using scripts for CRF", type);
            pattern = scriptMap.get(ParserTypes.CRF_FORMAT);
        }
        List<Resource> scripts = scriptExecutionService.getScripts(pattern);
        LOG.debug("Scripts to be executed: {}", scripts);
        ScriptsParams params = new ScriptsParams();
        // The scripts receive this value under the name executionId.
        params.addParam("executionId", executionId);
        scriptExecutionService.executeScripts(scripts, params);
    }

}
