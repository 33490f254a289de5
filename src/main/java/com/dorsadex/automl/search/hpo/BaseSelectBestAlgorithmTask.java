/*
 * Picks the best configuration from the per-fold statistics rows that estimate tasks append.
 * readHpoParamsStatistics parses each row into fold, configuration text and rate. Rows are grouped
 * by identical configuration text and each group is averaged. The averages are written to
 * aggregated-hpo-score.csv in outputFolder. The configuration with the highest average is passed
 * to the subclass's writeBestParam. When there are no rows, there is no best configuration and
 * writeBestParam is not called.
 */
package com.dorsadex.automl.search.hpo;

import com.google.common.collect.ImmutableList;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSelectBestAlgorithmTask extends BaseTask {

  protected static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public static final String AGGREGATED_HPO_SCORE_FILE = "aggregated-hpo-score.csv";
  protected static final Pattern MULTIPLE_SPACES_PATTERN = Pattern.compile("\\s+");

  private static final String EXPERIMENTS_STATISTICS_FILE_NAME_PARAM = "experimentsStatisticsFileName";
  private static final String OUTPUT_FOLDER = "outputFolder";

  @Parameter(OUTPUT_FOLDER)
  protected String outputFolder;
  @Parameter(EXPERIMENTS_STATISTICS_FILE_NAME_PARAM)
  protected String statisticsFileName;

  /**
   * Receives the configuration text exactly as it appears in the second column of the statistics
   * file.
   */
  protected abstract void writeBestParam(String bestParam);

  public void execute() {
    List<ExperimentStatistics> hpoParamsStats = readHpoParamsStatistics();
    Optional<String> bestAlgorithmParam = findBestAlgorithmParam(hpoParamsStats);
    bestAlgorithmParam.ifPresent(this::writeBestParam);
  }

  /**
   * The aggregated file is written before the scan, so it exists even when no best configuration
   * is found.
   */
  private Optional<String> findBestAlgorithmParam(final List<ExperimentStatistics> hpoParamsStats) {
    Map<String, Double> algorithmsToScore = getAlgorithmParamToAggregatedScore(hpoParamsStats);
    writeAggregatedScore(algorithmsToScore);

    // Starting at -1 with a strict greater-than means an average of -1 or less is never chosen; on
    // ties, the first entry met in the HashMap's unspecified order wins.
    double bestScore = -1;
    String bestAlgorithmCombination = null;

    for (Map.Entry<String, Double> algorithmToScore : algorithmsToScore.entrySet()) {
      double score = algorithmToScore.getValue();
      if (score > bestScore) {
        bestScore = score;
        bestAlgorithmCombination = algorithmToScore.getKey();
      }
    }
    return Optional.ofNullable(bestAlgorithmCombination);
  }

  private Map<String, Double> getAlgorithmParamToAggregatedScore(
      final List<ExperimentStatistics> hpoParamsStats) {
    // The key is the raw configuration text, so configurations that differ only in serialized form
    // are scored separately.
    Map<String, List<ExperimentStatistics>> statsGroupedByParam = groupByAlgorithm(hpoParamsStats);

    Map<String, Double> algorithmCombinationToRate = new HashMap<>(statsGroupedByParam.size());
    for (Map.Entry<String, List<ExperimentStatistics>> statsGroupedByAlgorithm : statsGroupedByParam
        .entrySet()) {
      List<ExperimentStatistics> paramStats = statsGroupedByAlgorithm.getValue();
      // groupingBy never produces an empty group, so the division in the average cannot be by
      // zero.
      double aggregatedParamScore = calculateAlgorithmParamAggregatedScore(paramStats);
      algorithmCombinationToRate.put(statsGroupedByAlgorithm.getKey(), aggregatedParamScore);
    }
    return algorithmCombinationToRate;
  }

  private void writeAggregatedScore(final Map<String, Double> aggregatedScore) {
    // CREATE_NEW fails if the file already exists, for example on a rerun into the same folder;
    // that IOException is only logged, and selection still proceeds.
    Path aggregatedScorePath = Paths.get(outputFolder).resolve(AGGREGATED_HPO_SCORE_FILE);

    try (CSVPrinter csvPrinter = new CSVPrinter(
        Files.newBufferedWriter(aggregatedScorePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW),
        CSVFormat.DEFAULT.withHeader("PARAM", "SCORE"))) {
      for (Map.Entry<String, Double> paramToScore : aggregatedScore.entrySet()) {
        csvPrinter.printRecord(ImmutableList.of(paramToScore.getKey(), paramToScore.getValue()));
      }
    } catch (IOException e) {
      logger.warn("Aggregated HPO algorithm score cannot be written");
    }
  }

  private double calculateAlgorithmParamAggregatedScore(
      final List<ExperimentStatistics> paramStats) {
    // Plain mean over folds, e.g. rates 0.6, 0.8 and 1.0 give 2.4 / 3 = 0.8.
    return paramStats
        .stream()
        .map(ExperimentStatistics::getRate)
        .mapToDouble(Double::doubleValue)
        .sum() / paramStats.size();
  }

  private Map<String, List<ExperimentStatistics>> groupByAlgorithm(
      final List<ExperimentStatistics> hpoParamsStats) {
    return hpoParamsStats.
        stream()
        .collect(Collectors.groupingBy(ExperimentStatistics::getAlgorithmDetails,
            Collectors.mapping(Function.identity(), Collectors.toList())));
  }

  /**
   * Columns are read by index as fold, configuration and rate. A non-numeric rate throws
   * NumberFormatException and a short row throws an index exception; neither is caught here,
   * unlike IOException.
   */
  private List<ExperimentStatistics> readHpoParamsStatistics() {
    List<ExperimentStatistics> experimentStatistics = new ArrayList<>();
    try (CSVParser parser = CSVParser
        .parse(Paths.get(statisticsFileName), StandardCharsets.UTF_8, CSVFormat.RFC4180)) {
      for (CSVRecord experimentStatistic : parser) {
        experimentStatistics.add(new ExperimentStatistics()
            .fold(experimentStatistic.get(0))
            .hpoAlgorithmCombination(experimentStatistic.get(1))
            .rate(Double.parseDouble(experimentStatistic.get(2))));
      }
    } catch (IOException e) {
      logger.warn("HPO Ml algorithm statistics cannot be read from file {}", statisticsFileName);
    }
    return experimentStatistics;
  }

  /**
   * One parsed statistics row; each setter returns this so a row can be built in one chained
   * expression.
   */
  private static class ExperimentStatistics {

    private String fold;
    private String algorithmDetails;
    private double rate;

    public ExperimentStatistics fold(final String fold) {
      this.fold = fold;
      return this;
    }

    public String getFold() {
      return fold;
    }

    public String getAlgorithmDetails() {
      return algorithmDetails;
    }

    public ExperimentStatistics hpoAlgorithmCombination(final String hpoAlgorithmCombination) {
      this.algorithmDetails = hpoAlgorithmCombination;
      return this;
    }

    public double getRate() {
      return rate;
    }

    public ExperimentStatistics rate(final double rate) {
      this.rate = rate;
      return this;
    }


  }

  @SuppressWarnings("rawtypes")
  public abstract static class Descriptor<T extends BaseSelectBestAlgorithmTask> extends
      TaskDescriptor<T> {

    protected Descriptor(final Class<T> clazz) {
      super(clazz);
    }

    /**
     * Should point at the file the estimate tasks append to, since rows are read positionally in
     * that layout.
     */
    public Descriptor<T> statisticsFile(final String statisticsFileName) {
      return (Descriptor) parameter(EXPERIMENTS_STATISTICS_FILE_NAME_PARAM, statisticsFileName);
    }


    public Descriptor<T> outputFolder(final String outputFolder) {
      return (Descriptor) parameter(OUTPUT_FOLDER, outputFolder);
    }
  }

}
