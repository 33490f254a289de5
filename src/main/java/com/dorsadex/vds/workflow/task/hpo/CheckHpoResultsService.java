/*
 * Decides whether a hyperparameter optimization run is finished and which completed experiment is
 * best, and returns an HpoStatus. An instance is made only through builder(): the inner Builder
 * writes directly into the enclosing object's fields, and build() returns that same object, whose
 * checkResults then reads them. Iteration -1 selects the single stored experiment. An empty
 * current iteration, or a completed-result count equal to the total parameter combinations, ends
 * the run with the best result. Otherwise isExperimentsCompleted weighs the configured stop
 * limits.
 */
package com.dorsadex.vds.workflow.task.hpo;

import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterCombinationUtil;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoConfigurationAdapter;
import com.dorsadex.vds.workflow.task.hpo.util.HpoExperimentsUtils;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckHpoResultsService {

    private static final Logger logger = LoggerFactory.getLogger(CheckHpoResultsService.class);
    private static final String STOP_HPO_FILE = "stop.hpo";

    private boolean isCurrentIterationsStateEmpty;
    /**
     * Epoch milliseconds, since getRunningTime subtracts it from System.currentTimeMillis().
     */
    private long hpoStartTime;
    private Set<HpoExperimentData> completedIterationsResults;
    private HpoConfigurationAdapter hpoConfiguration;
    private String hpoId;
    private String hpoParamsDir;
    /**
     * Value -1 marks a model configuration supplied without any experiment.
     */
    private int iteration;

    private CheckHpoResultsService() {
        //use builder
    }

    public HpoStatus checkResults() {
        HpoStatus hpoStatus = new HpoStatus();
        hpoStatus.setIteration(iteration);
        hpoStatus.setRunningTime(getRunningTime());
        // In the -1 case the run is always complete, and the best score is fixed at 0 instead of
        // being read from the experiment.
        if (-1 == hpoStatus.getIteration()) {
            logger.info("HPO[{}]: model configuration without experiment is provided.", hpoId);
            hpoStatus.setCompleted(true);
            // With several elements, which one findFirst returns depends on the set's iteration
            // order; an empty set throws IllegalStateException.
            Optional<HpoExperimentData> experimentData = completedIterationsResults.stream().findFirst();
            if (!experimentData.isPresent()) {
                String msg = String.format("HPO[%s]: There is no experiment data for configuration without experiment.", hpoId);
                logger.error(msg);
                throw new IllegalStateException(msg);
            } else {
                hpoStatus.setBestExperimentId(experimentData.get().getId());
                hpoStatus.setBestScore(0d);
            }
        } else if (isCurrentIterationsStateEmpty
                || ParameterCombinationUtil.calculateTotalCombinations(hpoConfiguration.getDimensions())
                .equals(BigDecimal.valueOf(completedIterationsResults.size()))) {
            //current iteration has no experiment, some iterations are completed
            logger.info("HPO[{}]: Iteration {} has no experiments", hpoId, iteration);
            // Reached when the current iteration holds no experiments or every combination is
            // done, e.g. a total of 12 combinations with 12 completed results. Both cases finish
            // the run without checking the other limits.
            HpoExperimentData bestExperiment = HpoExperimentsUtils.findBestExperiment(completedIterationsResults);
            hpoStatus.setBestExperimentId(bestExperiment.getId());
            hpoStatus.setBestScore(bestExperiment.getParameters().getScore());
            hpoStatus.setCompleted(true);
        } else {
            // Only this branch fills the completed-experiment count and the same-best-score count
            // that isExperimentsCompleted compares against the configuration.
            HpoExperimentData bestExperiment = HpoExperimentsUtils.findBestExperiment(completedIterationsResults);
            hpoStatus.setBestExperimentId(bestExperiment.getId());
            hpoStatus.setBestScore(bestExperiment.getParameters().getScore());
            logger.info("HPO[{}]: iteration: {}, best score : {}", hpoId, hpoStatus.getIteration(), hpoStatus.getBestScore());
            hpoStatus.setCompletedExperimentsCount(completedIterationsResults.size());
            hpoStatus.setExperimentCountWithTheSameBestScore(calculateExperimentCountWithTheSameBestScore(completedIterationsResults, hpoStatus.getBestScore()));
            boolean isCompleted = isExperimentsCompleted(hpoStatus);
            hpoStatus.setCompleted(isCompleted);
        }
        return hpoStatus;
    }

    /**
     * Groups results by iteration and walks the iterations in ascending order up to the first
     * whose top score equals bestScore. It then sums the experiment counts of all later
     * iterations. With iterations 1 to 4 of five experiments each and the best score first reached
     * in 2, the result is 5 + 5 = 10. If no iteration matches, the first loop drains the iterator
     * and 0 is returned.
     */
    private long calculateExperimentCountWithTheSameBestScore(Set<HpoExperimentData> iterationsResults, double bestScore) {
        Map<Integer, List<HpoExperimentData>> groupByIteration = iterationsResults.stream()
                .collect(Collectors.groupingBy(HpoExperimentData::getIteration));
        SortedSet<Integer> keys = new TreeSet<>(groupByIteration.keySet());
        Iterator<Integer> iterByIterator = keys.iterator();
        while (iterByIterator.hasNext()) {
            Integer iterator = iterByIterator.next();
            List<HpoExperimentData> iterationData = groupByIteration.get(iterator);
            // getAsDouble cannot fail here because groupingBy only creates groups that hold at
            // least one element.
            double bestScoreInIteration = iterationData.stream().mapToDouble(exp -> exp.getParameters().getScore()).max().getAsDouble();
            if (HpoExperimentsUtils.equalsScores(bestScore, bestScoreInIteration)) {
                break;
            }
        }
        long experimentCountWithTheSameBestScore = 0;
        // Continues the same iterator, so the matching iteration itself is not counted.
        while (iterByIterator.hasNext()) {
            Integer iterator = iterByIterator.next();
            List<HpoExperimentData> iterationData = groupByIteration.get(iterator);
            experimentCountWithTheSameBestScore = experimentCountWithTheSameBestScore + iterationData.size();
        }
        return experimentCountWithTheSameBestScore;
    }

    /**
     * True as soon as any one limit is met. Every flag is computed first so the log line shows
     * them all.
     */
    private boolean isExperimentsCompleted(HpoStatus hpoStatus) {
        boolean maxIterationCountReached = hpoStatus.getIteration() >= hpoConfiguration.getMaxNumberOfIterations();
        boolean maxExperimentCountReached = hpoStatus.getCompletedExperimentsCount() >= hpoConfiguration.getMaxNumOfExp();
        boolean maxExperimentCountWithSameBestScoreExceeded = hpoStatus.getExperimentCountWithTheSameBestScore() >= hpoConfiguration.getMaxExpWithSameBestScore();
        // A best score equal to or above the target counts as reached.
        boolean bestScoreReached = HpoExperimentsUtils.compareScores(hpoStatus.getBestScore(), hpoConfiguration.getTargetScore()) >= 0;
        // A time limit of zero or less disables expiry. Running time is in seconds, so a limit of
        // 3600 expires once 3600 s have passed.
        boolean expired = hpoConfiguration.getTimeLimit() > 0 && hpoStatus.getRunningTime() >= hpoConfiguration.getTimeLimit();
        // Checked on each call, so creating hpoParamsDir/hpoId/stop.hpo ends the run at the next
        // check. A relative folder resolves against the process's working directory.
        boolean isStopFileExists = Paths.get(hpoParamsDir, hpoId, STOP_HPO_FILE).toAbsolutePath().toFile().exists();

        logger.info("HPO[{}]: Check optimization finish : " +
                        "runningTime: {} s, lastIteration: {}, numOfCompletedExperiments: {}, bestScoreReached: {}, " +
                        "expired: {}, , isStopFileExists: {}, maxExperimentCountReached: {}, maxIterationCountReached: {}, maxExperimentCountWithSameBestScoreExceeded: {}.",
                hpoId, hpoStatus.getRunningTime(), hpoStatus.getIteration(), hpoStatus.getCompletedExperimentsCount(),
                bestScoreReached, expired, isStopFileExists, maxExperimentCountReached, maxIterationCountReached, maxExperimentCountWithSameBestScoreExceeded);
        return bestScoreReached
                || expired
                || isStopFileExists
                || maxExperimentCountReached
                || maxIterationCountReached
                || maxExperimentCountWithSameBestScoreExceeded;
    }


    public long getRunningTime() {
        // Truncates to whole seconds, e.g. 90,500 ms elapsed gives 90.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - hpoStartTime);
    }

    public static Builder builder() {
        return (new CheckHpoResultsService()).new Builder();
    }

    @SuppressWarnings("WeakerAccess")
    public class Builder {

        private Builder() {
        }

        public Builder isCurrentIterationsStateEmpty(boolean isCurrentIterationsStateEmpty) {
            CheckHpoResultsService.this.isCurrentIterationsStateEmpty = isCurrentIterationsStateEmpty;
            return this;
        }

        public Builder hpoStartTime(long hpoStartTime) {
            CheckHpoResultsService.this.hpoStartTime = hpoStartTime;
            return this;
        }

        public Builder completedIterationsResults(Set<HpoExperimentData> completedIterationsResults) {
            CheckHpoResultsService.this.completedIterationsResults = completedIterationsResults;
            return this;
        }

        public Builder hpoConfiguration(HpoConfigurationAdapter hpoConfiguration) {
            CheckHpoResultsService.this.hpoConfiguration = hpoConfiguration;
            return this;
        }

        public Builder hpoId(String hpoId) {
            CheckHpoResultsService.this.hpoId = hpoId;
            return this;
        }

        public Builder hpoParamsDir(String hpoParamsDir) {
            CheckHpoResultsService.this.hpoParamsDir = hpoParamsDir;
            return this;
        }

        public Builder currentIteration(int iteration) {
            CheckHpoResultsService.this.iteration = iteration;
            return this;
        }

        public CheckHpoResultsService build() {
            return CheckHpoResultsService.this;
        }
    }

}
