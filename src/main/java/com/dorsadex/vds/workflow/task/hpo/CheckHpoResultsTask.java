/*
 * Workflow task that closes the current HPO iteration, checks whether optimization should stop,
 * and publishes the outcome. It reads the iteration number and emptiness flag from the inherited
 * state service, finishes the iteration, then reads all completed results and passes them to
 * CheckHpoResultsService. When the run is complete it writes the best score and best experiment id
 * to two files in outputDir. In every case it then cleans experiments, passing the best one's id
 * as the argument, and stores the completion flag in the process variable isHpoCompleted.
 */
package com.dorsadex.vds.workflow.task.hpo;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.hpo.util.HpoExperimentStateLogger;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckHpoResultsTask extends HpoFlowBaseTask {

    private static final Logger logger = LoggerFactory.getLogger(CheckHpoResultsTask.class);

    /**
     * Process variable name under which execute stores the completion result.
     */
    public static final String OUT_VAR_IS_COMPLETED = "isHpoCompleted";

    private static final String PARAM_OUTPUT_DIR = "outputDir";
    private static final String PARAM_HPO_SERIALIZATION_FOLDER = "hpoSerializationFolder";
    private static final String PARAM_DEBUG_MODE = "debugMode";

    @Parameter(PARAM_OUTPUT_DIR)
    private String outputDir;

    @Parameter(PARAM_HPO_SERIALIZATION_FOLDER)
    private String hpoParamsDir;

    @Parameter(PARAM_DEBUG_MODE)
    private boolean debugMode;

    @Override
    public void execute() {
        int iteration = experimentsStateService.readCurrentIteration();
        boolean isCurrentIterationsStateEmpty = experimentsStateService.isCurrentIterationsStateEmpty();
        // Runs before the completed results are read below, so the check sees the state after
        // finishIteration has run.
        completeIteration(iteration, isCurrentIterationsStateEmpty);
        Set<HpoExperimentData> completedIterationsResults = experimentsStateService.readCompletedIterationsResults();
        HpoStatus hpoStatus = CheckHpoResultsService.builder().isCurrentIterationsStateEmpty(isCurrentIterationsStateEmpty).hpoStartTime(getHpoStartTime())
                .completedIterationsResults(completedIterationsResults).hpoConfiguration(hpoConfiguration).hpoId(hpoId).hpoParamsDir(hpoParamsDir).currentIteration(iteration)
                .build().checkResults();
        boolean isCompleted = hpoStatus.isCompleted();
        if (isCompleted) {
            try {
                // Both files are overwritten, and the score uses String.valueOf(double), e.g. 0.85
                // is written as "0.85". An IOException becomes an SdkException that stops the task
                // before cleanup and before the process variable is set.
                FileUtils.write(new File(outputDir, "best-experiment-score.txt"), String.valueOf(hpoStatus.getBestScore()), Charsets.UTF_8);
                FileUtils.write(new File(outputDir, "best-experiment.txt"), hpoStatus.getBestExperimentId(), Charsets.UTF_8);
            } catch (IOException e) {
                String msg = String.format("HPO[%s]: Exception on save data on complete experiments.", hpoId);
                throw wrapAndLogException(msg, e);
            }
        }
        // Runs whether or not the run is complete; a failure here is only logged.
        cleanExperimentsExceptBestOne(hpoStatus.getBestExperimentId());
        setProcessVariable(OUT_VAR_IS_COMPLETED, isCompleted);
    }

    /**
     * Does nothing for iteration -1. A debug-output failure is logged and not rethrown, so
     * finishIteration still runs, but only when the current iteration holds experiment state.
     */
    private void completeIteration(int iteration, boolean isCurrentIterationsStateEmpty) {
        if (-1 != iteration) {
            try {
                preFinishIteration(iteration);
            } catch (IOException e) {
                String msg = String.format("HPO[%s]: Exception on pre-finish iteration.", hpoId);
                logger.error(msg, e);
            }
            if (!isCurrentIterationsStateEmpty) {
                experimentsStateService.finishIteration(iteration);
            }
        }
    }

    /**
     * A missing start time aborts execute with IllegalStateException after the iteration has
     * already been completed.
     */
    private long getHpoStartTime() {
        Optional<Long> startTime = experimentsStateService.readStartTime();
        if (!startTime.isPresent()) {
            String msg = String.format("HPO[%s]: HPO start time is not initialized.", hpoId);
            logger.error(msg);
            throw new IllegalStateException(msg);
        } else {
            return startTime.get();
        }
    }

    /**
     * Only in debug mode: writes statistics over all completed results, plus the score rows of
     * those results tagged with this iteration, into workingDir.
     */
    private void preFinishIteration(int iteration) throws IOException {
        if (debugMode) {
            Set<HpoExperimentData> iterationsResults = experimentsStateService.readCompletedIterationsResults();
            List<Parameters> instances = iterationsResults.stream().map(HpoExperimentData::getParameters).collect(Collectors.toList());
            Set<Parameters> batchResults = iterationsResults.stream().filter(result -> result.getIteration() == iteration)
                    .map(HpoExperimentData::getParameters).collect(Collectors.toSet());
            File workingDirFile = new File(workingDir);
            writeStatistics(instances, iteration, workingDirFile);
            writeScores(batchResults, iteration, workingDirFile);
        }
    }

    private void writeStatistics(List<Parameters> finalResults, int iteration, File workingDir) {
        // Scores are sorted highest first before being handed to the logger.
        List<Double> values = finalResults.stream().map(Parameters::getScore)
                .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        HpoExperimentStateLogger.writeStatistics(values, iteration, workingDir);
    }

    private void writeScores(Set<Parameters> batchResults, Integer iteration, File workingDir) throws IOException {
        // One row per distinct Parameters, carrying the iteration, its key string and its score.
        List<HpoExperimentStateLogger.ScoreRow> scoreRows = batchResults.stream().map(br -> new HpoExperimentStateLogger.ScoreRow()
                .setIteration(iteration).setParametersString(br.getKey()).setScore(br.getScore()))
                .collect(Collectors.toList());
        HpoExperimentStateLogger.writeScores(scoreRows, workingDir);
    }

    private void cleanExperimentsExceptBestOne(String bestExperimentId) {
        try {
            experimentsStateService.cleanExperiments(Arrays.asList(bestExperimentId));
        } catch (IOException e) {
            logger.error(String.format("HPO[%s]: Exception on deleting experiment directories.", hpoId), e);
        }
    }

    /**
     * Logs, then returns the wrapped exception; the caller throws it.
     */
    private SdkException wrapAndLogException(String msg, Exception e) {
        logger.error(msg, e);
        return new SdkException(msg, e);
    }

    public static Descriptor descriptor() {
        return new Descriptor();
    }

    public static class Descriptor extends BaseDescriptor<CheckHpoResultsTask> {

        private Descriptor() {
            super(CheckHpoResultsTask.class);
        }

        public Descriptor outputDir(String outputDir) {
            parameter(PARAM_OUTPUT_DIR, outputDir);
            return this;
        }

        public Descriptor hpoParamsDir(String hpoParamsDir) {
            parameter(PARAM_HPO_SERIALIZATION_FOLDER, hpoParamsDir);
            return this;
        }

        public Descriptor debugMode(boolean debugMode) {
            parameter(PARAM_DEBUG_MODE, String.valueOf(debugMode));
            return this;
        }
    }

}
