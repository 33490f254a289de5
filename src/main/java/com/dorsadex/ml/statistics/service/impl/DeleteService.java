/*
 * Removes experiment groups and executions from the database by running SQL scripts found through
 * classpath patterns, and builds short text summaries of them. init fills the
 * parse-type-to-pattern map that deleteExecution reads, so it has to run (as the @PostConstruct
 * hook) before any deletion. deleteGroup passes each of the group's executions through
 * deleteExecution before removing the group row itself. Each execution deletion runs two script
 * batches in order: format-specific aggregation cleanup first, then the execution-removal scripts,
 * both with the same executionId parameter.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.dao.DocumentRepository;
import com.dorsadex.ml.statistics.dao.ExecutionRepository;
import com.dorsadex.ml.statistics.dao.GroupRepository;
import com.dorsadex.ml.statistics.domain.Document;
import com.dorsadex.ml.statistics.domain.ExecGroup;
import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.service.IDeleteService;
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
public class DeleteService implements IDeleteService {
    @Autowired
    private ExecutionRepository executionRepository;
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private DocumentRepository documentRepository;

    @Autowired
    private IScriptExecutionService scriptExecutionService;

    private static final Logger LOG = LoggerFactory.getLogger(DeleteService.class);

    private static final String DELETE_EXECUTION_PATTERN = "classpath:/delete_scripts/*delete_execution.sql";
    /**
     * Fallback for parse types with no map entry; as a Spring classpath*: pattern it spans every
     * directory whose name ends in _scripts across all classpath roots, not one format's
     * directory.
     */
    private static final String DEFAULT_DATA_PATTERN = "classpath*:/*_scripts/*delete_aggregation_data.sql";

    /**
     * Package-private and filled only by init; CRF_FORMAT and CRF_JSON share the
     * aggregation_scripts directory, and a type with no key here makes deleteExecution use
     * DEFAULT_DATA_PATTERN.
     */
    Map<ParserTypes, String> scriptMap;

    @Override
    @PostConstruct
    public void init() {
        // A fresh map on each call, so calling init again resets the entries rather than adding to
        // them.
        scriptMap = new HashMap<>();
        scriptMap.put(ParserTypes.CRF_FORMAT, "classpath:/aggregation_scripts/*delete_aggregation_data.sql");
        scriptMap.put(ParserTypes.SVM_FORMAT, "classpath:/svm_scripts/*delete_aggregation_data.sql");
        scriptMap.put(ParserTypes.CRF_JSON, "classpath:/aggregation_scripts/*delete_aggregation_data.sql");
        scriptMap.put(ParserTypes.TCC_FORMAT, "classpath:/tcc_scripts/*delete_aggregation_data.sql");
    }

    @Override
    public void deleteGroup(Long id) {
        ExecGroup group = groupRepository.findOneById(id);

        // A missing group is logged and the call returns quietly; nothing is thrown to the caller.
        if (group == null) {
            LOG.error("Group with id {} doesn't exist.", id);
            return;
        }

        List<Execution> executions = executionRepository.findAllByGroupId(id);

        // Each execution goes through the full script-based deletion, so its aggregation data is
        // removed as well as its row.
        for (Execution execution : executions) {
            deleteExecution(execution.getId());
        }

        // The group row is removed only after all of its executions have been processed.
        groupRepository.delete(group);
        LOG.info("Group {} was deleted.", group.getGroupName());
    }

    @Override
    public void deleteExecution(Long executionId) {
        Execution execution = executionRepository.findById(executionId).orElse(null);

        if (execution == null) {
            LOG.error("No Execution was found with ExecutionId = {}", executionId);
            return;
        }

        // fromString ignores case and returns null for an unknown or null parse type, and the map
        // has no null key, so both cases reach the fallback; for example "SVM" maps to
        // svm_scripts, while "csv" uses DEFAULT_DATA_PATTERN.
        String pattern = scriptMap.get(ParserTypes.fromString(execution.getParseType()));
        if (pattern == null) {
            LOG.warn("Can not find scripts for type {}. Using default scripts", ParserTypes.fromString(execution.getParseType()));
            pattern = DEFAULT_DATA_PATTERN;
        }

        List<Resource> scripts = scriptExecutionService.getScripts(pattern);
        LOG.info("Scripts to be executed: {}", scripts);

        // The same parameter object, holding only executionId, is passed to both script batches.
        ScriptsParams params = new ScriptsParams();
        params.addParam("executionId", executionId);
        scriptExecutionService.executeScripts(scripts, params);

        // The execution-removal scripts run after the aggregation-data scripts have finished.
        scripts = scriptExecutionService.getScripts(DELETE_EXECUTION_PATTERN);
        LOG.info("Scripts to be executed: {}", scripts);

        scriptExecutionService.executeScripts(scripts, params);

        // The entity was loaded before the scripts ran, so its name is still available for the log
        // line.
        LOG.info("Execution {} deleted.", execution.getExecutionName());
    }

    @Override
    public String getExecutionInfo(Long executionId) {
        Execution execution = executionRepository.findById(executionId).orElse(null);
        if (execution == null) return "Can not print Execution info!";

        ExecGroup group = execution.getGroup();
        List<Document> documents = documentRepository.findAllByExecution(execution);
        String template = "\nExperiment\n" +
                "ID : " + execution.getId() + "\n" +
                "Name : " + execution.getExecutionName() + "\n";
        if (group != null) {
            template += "Group : " + group.getGroupName() + "\n";
        }
        if (documents != null && documents.size() != 0) {
            template += "Number of documents : " + documents.size() + "\n";
        }
        return template;
    }

    @Override
    public String getGroupInfo(Long id) {
        ExecGroup group = groupRepository.findOneById(id);
        if (group == null) return null;

        String groupInfoStr = "\nGroup\n" +
                "Id: " + id + "\n" +
                "Name: " + group.getGroupName() + "\n" +
                "Experiments: ";

        List<Execution> executions = executionRepository.findAllByGroupId(id);
        if (executions == null || executions.size() == 0) {
            groupInfoStr += "none";
        }

        //TODO: do we want to print number of tokens as well?
        for (Execution execution : executions) {
            List<Document> documents = documentRepository.findAllByExecution(execution);
            groupInfoStr = groupInfoStr  +
                    "\nID: " + execution.getId() +
                    "\tName: " + execution.getExecutionName() +
                    "\tNumber of Documents: " + documents.size();
        }

        return groupInfoStr;
    }
}
