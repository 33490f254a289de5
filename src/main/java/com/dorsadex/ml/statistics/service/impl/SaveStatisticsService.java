/*
 * Imports an experiment into the statistics database one step at a time. For each step it scans
 * files from a directory, deletes any earlier execution of the same name in the group, and parses
 * the files into a new execution. Aggregation scripts then run on that execution unless both
 * statistics flags are off or it holds no data. The public save builds one Execution per step and
 * hands it to the private save. It returns the id from the last step and schedules one server
 * extract refresh after all steps.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.dao.ExecutionRepository;
import com.dorsadex.ml.statistics.dao.GroupRepository;
import com.dorsadex.ml.statistics.domain.AdvancedCalibrationCalculationStatus;
import com.dorsadex.ml.statistics.domain.ExecGroup;
import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.service.ExperimentData;
import com.dorsadex.ml.statistics.service.IAggregationService;
import com.dorsadex.ml.statistics.service.IDatabaseInitService;
import com.dorsadex.ml.statistics.service.IDeleteService;
import com.dorsadex.ml.statistics.service.IDocumentResultService;
import com.dorsadex.ml.statistics.service.ISaveStatisticsService;
import com.dorsadex.ml.statistics.service.ITableauService;
import com.dorsadex.ml.statistics.utils.DirScanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SaveStatisticsService implements ISaveStatisticsService {

    private static final Logger LOG = LoggerFactory.getLogger(SaveStatisticsService.class);

    @Autowired
    private IDatabaseInitService databaseInitService;
    @Autowired
    private IAggregationService aggregationService;
    @Autowired
    private IDeleteService deleteService;
    @Autowired
    private IDocumentResultService documentResultService;
    @Autowired
    private ITableauService tableauService;
    @Autowired
    private ExecutionRepository executionRepository;
    @Autowired
    private GroupRepository groupRepository;

    /**
     * Defaults to false when no bean with this qualifier exists; when true, aggregation runs and
     * the execution is afterwards marked as waiting for advanced calibration.
     */
    @Autowired(required = false)
    @Qualifier("advancedCalibrationRequired")
    private boolean advancedCalibrationRequired;

    /**
     * Defaults to true when no such bean exists; aggregation is skipped on this flag only when it
     * and advancedCalibrationRequired are both false.
     */
    @Autowired(required = false)
    @Qualifier("legacyStatisticsRequired")
    private boolean legacyStatisticsRequired = true;

    /**
     * The returned id belongs to the last step only and is null when that step's parsing created
     * no execution; ids of earlier steps are discarded.
     */
    @Override
    public Long save(ExperimentData experimentData, String dataDirectoryName, String path) throws IOException {
        LOG.info("save: {}, for path: {}", experimentData, path);
        // An empty step list is rejected before anything is written.
        if (experimentData.getSteps().isEmpty()) {
            throw new IllegalArgumentException("experiment data should contain at least one StepData with FileFilter");
        }

        databaseInitService.checkDefaultGroup();
        Long mainExpId = null;
        List<ExperimentData.StepData> steps = experimentData.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            int stepNumber = i + 1;
            ExperimentData.StepData stepData = steps.get(i);
            Execution experiment = new Execution();
            String expName;
            // Only the last step keeps the plain experiment name; earlier steps get derived names
            // such as exp.01.RF, so every step is stored under a name distinct by step number and
            // cleanUp replaces only the matching step on a repeated upload.
            if (stepNumber == steps.size()) {
                expName = experimentData.getExperimentName();
            } else {
                expName = generateExpName(experimentData.getExperimentName(), stepData.getModelType(), stepNumber);
            }
            experiment.setExecutionName(expName);
            experiment.setUploadDate(new Date());
            experiment.setExecutionDate(stepData.getExecutionDate());
            experiment.setPipeline(experimentData.getPipeline());
            experiment.setCommonName(experimentData.getExperimentName());
            experiment.setModelType(stepData.getModelType());
            experiment.setTrainingTime(stepData.getTrainingTimeSeconds());
            experiment.setStepNumber(stepNumber);
            mainExpId = save(experimentData.getGroupName(), experiment, dataDirectoryName, path, stepData.getFileFilter(), stepData.getParseFormat(), experimentData.getExtractorsPath());
        }
        // Scheduled once after every step has been processed, whether or not the last step
        // produced an execution.
        tableauService.scheduleExtractRefreshOnServer(true);
        return mainExpId;
    }

    @Override
    public void shutdown() {
        databaseInitService.shutdown();
    }

    /**
     * The order is fixed: scan files, delete any same-named execution in the group, then parse
     * into a new execution, so a repeated upload replaces the earlier execution instead of adding
     * a second one with the same name.
     */
    private Long save(String groupName, Execution experiment, String dataDirectoryName, String path,
                      IOFileFilter filter, ParserTypes parseFormat, String extractorsPath) throws IOException {
        long timeMillis = System.currentTimeMillis();
        LOG.info("Start initialization for path {}, filter {}, parseFormat {}", path, filter, parseFormat);

        Map<String, List<File>> files = DirScanner.getAllSubDirsWithFiles(path, filter);

        cleanUp(groupName, experiment.getExecutionName());

        Long executionId = databaseInitService.parseAndSave(groupName, experiment, parseFormat, files, Paths.get(path), extractorsPath);
        // A null id ends this step with no aggregation, and the caller receives null.
        if (executionId == null) {
            LOG.info("Can not create execution for directory {}. Probably it already exists.", dataDirectoryName);
            return null;
        }
        LOG.info("Execution id = {}", executionId);
        LOG.info("Finished initialization");
        LOG.info("Time: {}", formatMillis(System.currentTimeMillis() - timeMillis));

        // Skipped when both flags are false or when the new execution holds no data; otherwise
        // aggregation runs even if only advancedCalibrationRequired is set.
        if ((!legacyStatisticsRequired && !advancedCalibrationRequired) || databaseInitService.checkExecutionIsEmpty(executionId)) {
            LOG.info("Skip legacy statistics!");
        } else {
            aggregate(executionId, parseFormat);
            if (advancedCalibrationRequired) {
                // Reloaded by id so the WAITING status is written to the stored execution after
                // aggregation has finished.
                Execution execution = executionRepository.findById(executionId).orElse(null);
                execution.setAdvancedCalibrationStatus(AdvancedCalibrationCalculationStatus.WAITING);
                LOG.debug("Marked execution {} as waiting for pre-compute", executionId);
                executionRepository.save(execution);
            }
        }

        return executionId; }

    /**
     * Deletes at most one execution, the first whose name matches within the named group; nothing
     * happens when the group does not exist yet.
     */
    protected void cleanUp(String groupName, String executionName) {
        ExecGroup group = groupRepository.findByGroupName(groupName);
        if (group != null) {
            Execution execution =
                    executionRepository.findFirst1ByExecutionNameAndGroup(executionName, group);
            if (execution != null) {
                deleteService.deleteExecution(execution.getId());
            }
        }
    }

    private void aggregate(Long executionId, ParserTypes type) {
        LOG.info("Start aggregation for execution id = {}", executionId);
        long timeMillis = System.currentTimeMillis();
        aggregationService.executeScripts(executionId, type);
        timeMillis = System.currentTimeMillis() - timeMillis;
        LOG.info("Finished aggregationService");
        LOG.info("Time: {}", formatMillis(timeMillis));
    }

    /**
     * Formats elapsed time as hh:mm:ss with hours not wrapped at 24; for example 3,725,000 ms
     * gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so 01:02:05.
     */
    private String formatMillis(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Builds name.NN.initials from the step number padded to two digits and the first letter of
     * each whitespace-separated word of the model type, so (exp, Random Forest, 2) gives
     * exp.02.RF; the model type must be non-empty and must not start with whitespace, because
     * split would then yield an empty first word and charAt(0) would throw.
     */
    private String generateExpName(String name, String model, int num) {
        StringBuilder result = new StringBuilder(name);
        result.append('.');
        result.append(String.format("%02d", num));
        result.append('.');
        String[] splited = model.split("\\s+");
        for (String s : splited) {
            result.append(s.charAt(0));
        }
        return result.toString();
    }

}
