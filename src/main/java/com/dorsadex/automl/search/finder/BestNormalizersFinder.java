/*
 * Chooses the ordering of normalizers whose output most often matches gold values exactly. find
 * builds candidate chains, starting with the empty chain and then every ordered selection up to
 * the generator's default length. findBestNormalizers scores them in that order and returns the
 * first chain with accuracy one, or else the best scorer. Each scored chain is also appended to a
 * list kept across calls, which saveStatistics writes as CSV.
 */
package com.dorsadex.automl.search.finder;

import com.dorsadex.automl.search.finder.statistics.ComponentStatistics;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.Precision;

public class BestNormalizersFinder {

  private static final String[] COMPONENT_STATISTICS_HEADERS = new String[]{
      "CHAIN", "CORRECT", "TOTAL", "ACCURACY"
  };

  /**
   * Accumulates over every find call on this instance and is never cleared, so saveStatistics
   * reports every chain scored so far; after an early stop it holds only the chains tried up to
   * that point.
   */
  private List<ComponentStatistics<ComponentsChain<Normalizer>>> normalizersStatistics = new ArrayList<>();

  public List<Normalizer> find(List<Normalizer> normalizers, List<GoldData> goldData) {
    ComponentCombinationsGenerator<Normalizer> normalizersCombinationsGenerator = new ComponentCombinationsGenerator<>();
    List<ComponentsChain<Normalizer>> combinations = new ArrayList<>();
    // The empty chain goes first, so leaving text unnormalized is scored too and wins ties against
    // every longer chain.
    combinations.add(new ComponentsChain<>());
    combinations.addAll(normalizersCombinationsGenerator.generate(normalizers));
    return findBestNormalizers(goldData, combinations);
  }

  public void saveStatistics(Path path) {
    try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(path, StandardCharsets.UTF_8),
        CSVFormat.RFC4180.withHeader(COMPONENT_STATISTICS_HEADERS))) {

      for (ComponentStatistics<ComponentsChain<Normalizer>> statistics: normalizersStatistics) {
        // The chain path joins the components' simple class names with ->, so the empty chain
        // writes an empty CHAIN value.
        printer.printRecord(statistics.getComponent().getChainPath(),
            statistics.getCorrect(),
            statistics.getTotal(),
            statistics.getAccuracy());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private List<Normalizer> findBestNormalizers(List<GoldData> goldData,
                                               List<ComponentsChain<Normalizer>> combinations) {
    List<ComponentStatistics<ComponentsChain<Normalizer>>> callStatistics = new ArrayList<>();
    for (ComponentsChain<Normalizer> combination : combinations) {
      ComponentStatistics<ComponentsChain<Normalizer>> chainStatistics = getChainStatistics(goldData, combination);
      normalizersStatistics.add(chainStatistics);
      callStatistics.add(chainStatistics);

      // Stops at the first chain whose accuracy equals one within Precision.EPSILON; chains come
      // in order of increasing length, so a shortest perfect chain is returned and longer chains
      // are never scored.
      if (Precision.equals(chainStatistics.getAccuracy(), NumberUtils.DOUBLE_ONE, Precision.EPSILON)) {
        return chainStatistics.getComponent().getComponents();
      }
    }

    return findNormalizersWithMaxAccuracy(callStatistics);
  }

  private ComponentStatistics<ComponentsChain<Normalizer>> getChainStatistics(List<GoldData> goldData,
                                                                              ComponentsChain<Normalizer> combination) {
    // Builds new GoldData objects that carry the normalized text; the input elements are not
    // modified here.
    List<GoldData> data = normalizeFieldText(goldData, combination.getComponents());

    ComponentStatistics<ComponentsChain<Normalizer>> componentStatistics = new ComponentStatistics<>();
    int correct = calculateCorrect(data);
    return componentStatistics
        .correct(correct)
        .total(data.size())
        .component(combination)
        .calculateAccuracy();
  }

  private List<GoldData> normalizeFieldText(List<GoldData> goldData, List<Normalizer> normalizers) {
    List<GoldData> normalized = new ArrayList<>();
    goldData.forEach(element -> normalized.add(
        new GoldData(getNormalizedText(normalizers, element), element.getName(), element.getValue(),
            element.getAttributes())));

    return normalized;
  }

  private String getNormalizedText(List<Normalizer> normalizers, GoldData element) {
    // Normalizers apply in chain order, each to the previous output, so chain [A, B] yields
    // B.normalize(A.normalize(text)).
    String text = element.getText();
    for (Normalizer normalizer : normalizers) {
      text = normalizer.normalize(text);
    }

    return text;
  }

  private int calculateCorrect(List<GoldData> data) {
    // An entry counts as correct only when the gold value equals the normalized text exactly, case
    // and spaces included.
    return (int) data.stream()
        .filter(goldData -> goldData.getValue().equals(goldData.getText()))
        .count();
  }

  private List<Normalizer> findNormalizersWithMaxAccuracy(
      List<ComponentStatistics<ComponentsChain<Normalizer>>> chainsStatistics) {
    List<Normalizer> normalizers = new ArrayList<>();
    // Stream.max keeps the earlier of two equal elements, so on an accuracy tie the chain scored
    // first, which is never the longer one, is chosen.
    Optional<ComponentStatistics<ComponentsChain<Normalizer>>> componentsChainStatistics = chainsStatistics
        .stream()
        .max(Comparator.comparingDouble(ComponentStatistics::getAccuracy));
    if (componentsChainStatistics.isPresent()) {
      normalizers = componentsChainStatistics.get().getComponent().getComponents();
    }

    return normalizers;
  }
}
