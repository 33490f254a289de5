/*
 * Chooses the best features and feature extractors for classification and rewrites the stored
 * pipeline configuration to match. init builds the component register, empties and recreates
 * outputFolder, and loads parameters.json from configFolder into configurationParameters. execute
 * then reads feature results restricted to the hashes in filteredFeaturesFile and aggregates them.
 * A heuristic picks features, and the best extractor ids, feature hashes and heuristic statistics
 * are written out. Class weights and L2 norms of the best features are added optionally.
 * configurationParameters is the state shared across these steps: it is changed along the way and
 * saved back to configFolder at the end, so init must run before execute.
 */
package com.dorsadex.automl.search.classify.task;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.normalizer.FeaturesL2Norm;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.automl.search.fe.reader.ClassificationFeResultsReader;
import com.dorsadex.automl.search.fe.reader.FeResultsReader;
import com.dorsadex.automl.search.heuristic.BaseFeatureSearchTask;
import com.dorsadex.automl.search.heuristic.HeuristicResult;
import com.dorsadex.automl.search.heuristic.classification.ClassWeightsCalculator;
import com.dorsadex.automl.search.heuristic.classification.ClassificationFeResult;
import com.dorsadex.automl.search.heuristic.classification.ClassificationFeatureResultsAggregator;
import com.dorsadex.automl.search.heuristic.classification.ClassificationHeuristic;
import com.dorsadex.automl.search.heuristic.util.HeuristicUtils;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.ParameterSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectBestFeaturesTask extends BaseFeatureSearchTask {

  private static final Logger logger = LoggerFactory.getLogger(SelectBestFeaturesTask.class);

  public static final String COMPRESS_FEATURES = "compressFeatures";
  public static final String BALANCE_WEIGHTS = "balanceWeights";

  /**
   * Descriptor repeats the literals "configFolder", "registryFolder" and "bestIdsOutput"; they
   * must stay equal to these constants.
   */
  public static final String PARAM_FEATURES_FOLDER = "featuresFolder";
  public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
  public static final String PARAM_CONFIG_FOLDER = "configFolder";
  public static final String PARAM_REGISTRY_FOLDER = "registryFolder";
  public static final String PARAM_BEST_IDS_OUTPUT_PATH = "bestIdsOutput";
  public static final String PARAM_CLASSIFICATION_HEURISTIC = "classificationHeuristic";
  public static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";
  public static final String PARAM_APPLY_L2_NORM = "applyL2Norm";

  @Parameter(PARAM_FEATURES_FOLDER)
  protected String inputFolder;

  @Parameter(PARAM_OUTPUT_FOLDER)
  protected String outputFolder;

  @Parameter(PARAM_CONFIG_FOLDER)
  private String configFolder;

  @Parameter(PARAM_REGISTRY_FOLDER)
  private String registryFolder;

  @Parameter(PARAM_BEST_IDS_OUTPUT_PATH)
  private String bestIdsOutputFilePath;

  @Parameter(COMPRESS_FEATURES)
  private boolean compressFeatures;

  @Parameter(BALANCE_WEIGHTS)
  private boolean balanceWeights;

  @Parameter(PARAM_APPLY_L2_NORM)
  private boolean applyL2Norm;

  @Parameter(PARAM_CLASSIFICATION_HEURISTIC)
  private ClassificationHeuristic classificationHeuristic;

  @Parameter(PARAM_FILTERED_FEATURES_FILE)
  private String filteredFeaturesFile;

  /**
   * outputPath is set in init, and it, componentRegister and configurationParameters are null
   * until init has run.
   */
  private Path outputPath;
  private ComponentRegister componentRegister;

  /**
   * Filled from parameters.json in init. "FE" is replaced here, "trainingArguments" may be
   * replaced, and the map is saved at the end of execute.
   */
  protected Map<String, Object> configurationParameters;

  @Override
  public void init(Map<String, Object> params) throws Exception {
    // The parameter fields such as registryFolder, outputFolder and configFolder are read only
    // after super.init returns.
    super.init(params);
    componentRegister = new ComponentRegister(Paths.get(registryFolder));

    outputPath = Paths.get(outputFolder);
    // Deleting and recreating the folder means each run starts with an empty output folder, so no
    // files from an earlier run remain next to the new ones.
    AutoMlFileUtils.deleteFolderIfExists(outputPath.toFile());
    outputPath = Files.createDirectories(outputPath);
    configurationParameters = loadConfigurationParameters();
  }

  public void execute() {
    List<ClassificationFeResult> filteredResults = readFeResults();

    ClassificationFeatureResultsAggregator resultsAggregator = new ClassificationFeatureResultsAggregator()
        .addAll(filteredResults);

    // Besides returning the hashes, this call rewrites "FE" in configurationParameters and writes
    // the id and hash files.
    Collection<Long> bestFeatures = selectBestFeatures(resultsAggregator);

    // Class weights are computed from all filtered results, not just the selected features.
    balanceClassWeights(resultsAggregator);

    // Norms are computed over all filtered results but saved only for the selected hashes.
    if (applyL2Norm) {
      calculateL2Norms(filteredResults, bestFeatures);
    }
    // Saving happens last so both the "FE" change and any "trainingArguments" change are kept. An
    // exception in an earlier step means the configuration file is not rewritten.
    ParameterSerializationUtil.saveParameters(configFolder, configurationParameters);
  }

  private Collection<Long> selectBestFeatures(ClassificationFeatureResultsAggregator results) {
    Collection<HeuristicResult> heuristicResults = getHeuristicResults(results);

    Set<String> requiredExtractorsIds = findRequiredExtractors();

    // A set removes duplicate ids when the heuristic picks several features of the same extractor.
    Set<String> bestExtractorsIds = heuristicResults.stream()
        .map(HeuristicResult::getComponentId)
        .collect(Collectors.toSet());

    // Required extractors are kept even when the heuristic chose none of their features.
    bestExtractorsIds.addAll(requiredExtractorsIds);

    updateExtractorsConfiguration(bestExtractorsIds);

    writeBestExtractorsId(bestExtractorsIds);

    Set<Long> bestFeaturesHashes = heuristicResults.stream()
        .map(HeuristicResult::getFeatureHash)
        .collect(Collectors.toSet());

    // The selected hashes are widened with every feature of the required extractors found in the
    // aggregated results.
    bestFeaturesHashes.addAll(results.findAllFeaturesForExtractors(requiredExtractorsIds));

    FeatureExtractorHashUtils.writeFeatureHashes(bestFeaturesHashes, outputPath.resolve("best-features-hashes.txt"));
    HeuristicUtils.saveHeuristicStatistics(heuristicResults, outputPath.resolve("heuristic-results.csv"));

    return bestFeaturesHashes;
  }

  private Collection<HeuristicResult> getHeuristicResults(ClassificationFeatureResultsAggregator results) {
    // The heuristic is initialised with the aggregated results before apply, so the call order
    // matters.
    classificationHeuristic.init(results);
    return classificationHeuristic.apply();
  }

  /**
   * Ids not found in the register are dropped without error. For ids {a, b} with only a
   * registered, "FE" gets a one-element list. Each component found is cast to
   * FeatureExtractor<Element> without a check.
   */
  private void updateExtractorsConfiguration(Collection<String> bestExtractorsIds) {
    List<FeatureExtractor<Element>> featureExtractors = new ArrayList<>();
    bestExtractorsIds.stream()
        .map(componentRegister::find)
        .flatMap(found -> found
            .map(Stream::of)
            .orElseGet(Stream::empty))
        .forEach(component -> featureExtractors.add(((FeatureExtractor<Element>) component)));

    configurationParameters.put("FE", featureExtractors);
  }

  private void writeBestExtractorsId(Collection<String> bestExtractorsIds) {
    ComponentRegisterUtils.writeComponentIds(bestExtractorsIds, Paths.get(bestIdsOutputFilePath));
  }

  private void balanceClassWeights(ClassificationFeatureResultsAggregator results) {
    if (balanceWeights) {
      // instanceof is also false when "mlConfig" is missing. In that case, as with any other ML
      // config, only a warning is logged and the arguments stay unchanged.
      if (configurationParameters.get("mlConfig") instanceof LibLinearMLConfig) {
        // Unchecked cast: "trainingArguments" is expected to hold a List<String>.
        List<String> existingArguments = (List<String>) configurationParameters.get("trainingArguments");
        List<String> updatedArguments = new ClassWeightsCalculator().updateTrainingArguments(existingArguments, results);
        configurationParameters.put("trainingArguments", updatedArguments);
      } else {
        logger.warn("Weight balancing only allowed for LibLinear ML config!");
      }
    }
  }

  private void calculateL2Norms(Collection<ClassificationFeResult> filteredResults, Collection<Long> bestFeatures) {
    Map<Long, Double> featureNameToNorm = FeaturesL2Norm.calculateL2Norm(filteredResults);
    Map<Long, Double> bestFeaturesNorms = new HashMap<>();
    for (Long featureHash : bestFeatures) {
      // A selected hash with no computed norm is stored with a null value, since Map.get returns
      // null.
      bestFeaturesNorms.put(featureHash, featureNameToNorm.get(featureHash));
    }
    FeaturesL2Norm.saveL2Norms(bestFeaturesNorms, outputPath.resolve("best-features-norms.csv"));
  }

  private List<ClassificationFeResult> readFeResults() {
    Path featuresDir = Paths.get(inputFolder);
    // The stream is collected inside the try block, because the directory stream is closed when
    // the block exits.
    try (Stream<Path> feFiles = Files.list(featuresDir)) {
      Set<Long> filteredFeatures = new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile)));
      // The reader keeps only features whose hash is in the filteredFeaturesFile set.
      FeResultsReader<ClassificationFeResult> feResultsReader = new ClassificationFeResultsReader(filteredFeatures::contains);
      return feFiles.map(feResultsReader::readResults)
          .flatMap(Collection::stream)
          .collect(Collectors.toList());
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  /**
   * parameters.json in configFolder is the same folder that execute saves the updated parameters
   * to.
   */
  private Map<String, Object> loadConfigurationParameters() {
    Path config = Paths.get(configFolder);
    Path configJsonFile = config.resolve("parameters.json");
    return ParameterSerializationUtil.loadParameters(configJsonFile.toFile());
  }

  public static class Descriptor extends TaskDescriptor<SelectBestFeaturesTask> {

    public Descriptor() {
      super(SelectBestFeaturesTask.class);
    }

    @Override
    public Descriptor parameter(String name, Object value) {
      return (Descriptor) super.parameter(name, value);
    }

    public Descriptor featuresFolder(String featuresFolder) {
      return parameter(PARAM_FEATURES_FOLDER, featuresFolder);
    }

    /**
     * configPath sets the configFolder parameter.
     */
    public Descriptor configPath(String configPath) {
      return parameter("configFolder", configPath);
    }

    public Descriptor componentRegisterPath(String componentRegisterPath) {
      return parameter("registryFolder", componentRegisterPath);
    }

    public Descriptor bestExtractorsIdsOutputPath(String bestIdsOutputPath) {
      return parameter("bestIdsOutput", bestIdsOutputPath);
    }

    /**
     * This folder is deleted and recreated by init, so it should hold nothing else that needs to
     * be kept.
     */
    public Descriptor heuristicOutputPath(String heuristicOutputPath) {
      return parameter(PARAM_OUTPUT_FOLDER, heuristicOutputPath);
    }

    public Descriptor compressFeatures(boolean compressFeatures) {
      return parameter(COMPRESS_FEATURES, compressFeatures);
    }

    public Descriptor balanceWeights(boolean balanceWeights) {
      return parameter(BALANCE_WEIGHTS, balanceWeights);
    }

    public Descriptor applyL2Norm(boolean applyL2Norm) {
      return parameter(PARAM_APPLY_L2_NORM, applyL2Norm);
    }

    public Descriptor classificationHeuristic(ClassificationHeuristic classificationHeuristic) {
      return parameter(PARAM_CLASSIFICATION_HEURISTIC, classificationHeuristic);
    }

    public Descriptor filteredFeaturesFile(String filteredFeaturesFile) {
      return parameter(PARAM_FILTERED_FEATURES_FILE, filteredFeaturesFile);
    }

    /**
     * Only the class's fully qualified name is stored, as a string under "hyperModelClass".
     */
    public Descriptor modelClass(Class<? extends Hypermodel> modelClass) {
      return parameter("hyperModelClass", modelClass.getName());
    }
  }
}
