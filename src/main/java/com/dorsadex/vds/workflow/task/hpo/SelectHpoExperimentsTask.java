/*
 * Chooses the experiments for the next HPO iteration and publishes their ids as a process variable
 * named by hpoId followed by "__experimentIds". execute first writes the HPO configuration file if
 * it is absent and records the run's start time if it is absent. It then takes the first matching
 * case: a single combination, a full search over combinations, a fixed model from a best-config
 * file, or the general flow driven by an experiment initializer. The single and fixed cases save
 * one fixed result and publish an empty list. The other two cases begin an iteration through the
 * state service and publish the new ids.
 */
package com.dorsadex.vds.workflow.task.hpo;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.workflow.task.hpo.chooser.HpoExperimentInitializer;
import com.dorsadex.vds.workflow.task.hpo.chooser.HpoExperimentInitializerFactory;
import com.dorsadex.vds.workflow.task.hpo.util.HpoFixedConfigurationUtils;
import com.dorsadex.vds.workflow.task.hpo.util.HpoFullSearchCombinationsUtils;
import com.dorsadex.vds.workflow.task.hpo.util.HpoSingleCombinationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectHpoExperimentsTask extends HpoFlowBaseTask {
    private static final Logger logger = LoggerFactory.getLogger(SelectHpoExperimentsTask.class);

    private static final String OUT_VAR_EXPERIMENT_IDS = "__experimentIds";
    private static final String PARAM_SPLIT_BY_TAG_DIR = "splitByTagDir";
    private static final String PARAM_BEST_CONFIG_FILE = "bestConfigFile";
    private static final String CONFIGURATION_FILE = "hpo-config.json";

    @Parameter(PARAM_SPLIT_BY_TAG_DIR)
    private String splitByTagDir;

    @Parameter(PARAM_BEST_CONFIG_FILE)
    private String bestConfigFile;

    @Override
    public void execute() {
        // Runs first, so the first run stores the configuration built in init, and later runs
        // leave the existing file alone.
        saveHpoConfigurationIfNotExist();
        try {
            // The start time is only recorded when none exists yet, so repeated runs of this step
            // keep the original start.
            experimentsStateService.initStartTimeIfNotExist(System.currentTimeMillis());
        } catch (IOException e) {
            String msg = String.format("HPO[%s]: Exception on select experiments step: check is model fixed.",
                    hpoId);
            throw wrapAndLogException(msg, e);
        }

        List<String> experimentIds;
        // The order decides the case: a single combination wins over full search, and the
        // fixed-model check runs only when neither of the first two applies.
        if (HpoSingleCombinationUtils.isSingleCombination(hpoId, hpoConfiguration.getDimensions(), splitByTagDir)) {
            experimentIds = generateSingleCombinationCase();
        } else if (HpoFullSearchCombinationsUtils.isFullSearchCombinations(hpoConfiguration.getDimensions())) {
            experimentIds = generateFullSearchCombinationsCase();
        } else {
            boolean isModelFixed;
            try {
                // An IOException from this check stops the step and is rethrown as an
                // SdkException.
                isModelFixed = HpoFixedConfigurationUtils.isModelFixed(hpoId, hpoConfiguration, bestConfigFile);
            } catch (IOException e) {
                String msg = String.format("HPO[%s]: Exception on select experiments step: check is model fixed.",
                        hpoId);
                throw wrapAndLogException(msg, e);
            }
            if (isModelFixed) {
                experimentIds = generateFixedModelCase();
            } else {
                experimentIds = generateHpoFullFlowCase();
            }
        }

        // Always published, including the empty list from the single, fixed and empty-set cases.
        setProcessVariable(hpoId + OUT_VAR_EXPERIMENT_IDS, experimentIds);
    }

    private List<String> generateSingleCombinationCase() {
        logger.info("HPO[{}]: Single combination is used.", hpoId);
        ListMultimap<String, Dimension> dimensions = hpoConfiguration.getDimensions();
        HpoExperimentData hpoResult = HpoSingleCombinationUtils.createHpoResult(dimensions);
        experimentsStateService.saveFixedResult(hpoResult);
        logger.info("HPO[{}]: Experiment id: {} has been added.", hpoId, hpoResult.getId());
        // Returns no ids, because the single result is saved directly and leaves no experiments to
        // run.
        return Collections.emptyList();
    }

    private List<String> generateFullSearchCombinationsCase() {
        // The try also covers beginIteration, so any Exception it throws, runtime ones included,
        // is rethrown as an SdkException.
        try {
            Set<HpoExperimentData> experiments = HpoFullSearchCombinationsUtils.createExperiments(
                    experimentsStateService,
                    hpoConfiguration,
                    hpoConfiguration.getDimensions()
            );
            return beginIteration(experiments);
        } catch (Exception e) {
            String msg = String.format(
                    "HPO[%s]: Exception on select experiments step: generate full search combinations.",
                    hpoId);
            throw wrapAndLogException(msg, e);
        }
    }

    private List<String> generateFixedModelCase() {
        logger.info("HPO[{}]: Forced best experiment: {}", hpoId, bestConfigFile);
        HpoExperimentData hpoResult = HpoFixedConfigurationUtils.createHpoResult(hpoConfiguration, bestConfigFile);
        experimentsStateService.saveFixedResult(hpoResult);
        logger.info("HPO[{}]: Experiment id: {} has been added.", hpoId, hpoResult.getId());
        return Collections.emptyList();
    }

    private List<String> generateHpoFullFlowCase() {
        HpoExperimentInitializer experimentInitializer =
                HpoExperimentInitializerFactory.create(experimentsStateService, hpoConfiguration);
        Set<HpoExperimentData> experimentDataSet;
        try {
            experimentDataSet = experimentInitializer.prepareExperimentsData();
        } catch (Exception e) {
            String msg = String.format(
                    "HPO[%s]: Exception on select experiments step: prepare experiments data.",
                    hpoId);
            throw wrapAndLogException(msg, e);
        }
        return beginIteration(experimentDataSet);
    }

    /**
     * Logs with the cause and returns the wrapped exception instead of throwing it. Callers write
     * throw wrapAndLogException(...), which lets the compiler see that the branch ends.
     */
    private SdkException wrapAndLogException(String msg, Exception e) {
        logger.error(msg, e);
        return new SdkException(msg, e);
    }

    private List<String> beginIteration(Set<HpoExperimentData> experimentDataSet) {
        // An empty set returns no ids and never calls beginIteration on the state service.
        if (experimentDataSet.isEmpty()) {
            logger.info("HPO[{}]: Iteration are not begin because experiment data is empty.", hpoId);
            return Collections.emptyList();
        }

        // The iteration is started before the ids are collected. The ids follow the set's
        // iteration order, so three experiments give a three-element list.
        experimentsStateService.beginIteration(experimentDataSet);
        return experimentDataSet.stream()
                .map(HpoExperimentData::getId)
                .collect(Collectors.toList());
    }

    private void saveHpoConfigurationIfNotExist() {
        // The path of hpo-config.json inside workingDir. An existing file is never overwritten.
        Path confDir = Paths.get(workingDir, CONFIGURATION_FILE);
        if (confDir.toFile().exists()) {
            return;
        }

        try {
            JsonSerializationUtil.writeObject(new File(workingDir, CONFIGURATION_FILE), hpoConfiguration);
        } catch (IOException e) {
            // A failed write is only logged as a warning, so experiment selection still goes ahead
            // without the file.
            logger.warn("HPO[{}]: can write hpo configuration file {}.", hpoId, confDir);
        }
    }

    /**
     * The only way to obtain a Descriptor, since its constructor is private.
     */
    public static Descriptor descriptor() {
        return new Descriptor();
    }

    public static class Descriptor extends BaseDescriptor<SelectHpoExperimentsTask> {

        private Descriptor() {
            super(SelectHpoExperimentsTask.class);
        }

        /**
         * Returns Descriptor, unlike the inherited setters, so call this before them in a chain.
         */
        public Descriptor splitByTagDir(String splitByTagDir) {
            parameter(PARAM_SPLIT_BY_TAG_DIR, splitByTagDir);
            return this;
        }

        public Descriptor bestConfigFile(String bestConfigFile) {
            parameter(PARAM_BEST_CONFIG_FILE, bestConfigFile);
            return this;
        }

    }
}
