/*
 * Computes features for each classified gold document and writes them to a per-document CSV file
 * along with the document's gold category. initExtractors builds a filter executor, looks up every
 * extractor id listed in extractor-ids.txt in the component register, initialises those extractors
 * and registers them with the base annotator. For each document, extractFocusFeatures runs the
 * registered extractors through the component executor, drops zero values, records which extractor
 * produced each feature name and hands the result to the filter executor. extractAndWriteFeatures
 * then prints one CSV row per feature. featuresToExtractorsMap is filled during extraction and
 * read during writing, so extraction must come first.
 */
package com.dorsadex.automl.fe.annotator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.DuplicatesFeatureFilter;
import com.dorsadex.automl.filter.FeaturesFilterExecutor;
import com.dorsadex.automl.filter.FeaturesFilterExecutorManager;
import com.dorsadex.automl.filter.MinFrequencyFilter;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.automl.search.heuristic.util.HeuristicUtils;
import com.dorsadex.nlp.uima.annotator.BaseDocumentAnnotator;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.feature.executor.FocusFeatures;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElement;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;

public class FastClassificationExtractionAnnotator extends BaseDocumentAnnotator {

  public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
  public static final String PARAM_FE_REGISTRY = "feRegistryFolder";
  public static final String PARAM_FEATURE_EXECUTION_NAME = "featureExecutionName";

  @ConfigurationParameter(name = "languageModelFolder", mandatory = false)
  private String languageModelFolder;

  @ConfigurationParameter(name = PARAM_FE_CONFIG_FOLDER, description = "fe config folder")
  private String feConfigFolder;

  @ConfigurationParameter(name = PARAM_FE_REGISTRY, description = "fe registry")
  private String feRegistryFolder;

  @ConfigurationParameter(name = "outputDirectory", description = "Result of feature extraction", mandatory = false)
  private String feResultFolder;

  @ConfigurationParameter(name = PARAM_FEATURE_EXECUTION_NAME, mandatory = false, defaultValue = "default")
  private String executionName;

  @ConfigurationParameter(name = "minFeaturesFrequency")
  private int minFeaturesFrequency;

  private ComponentRegister componentRegister;

  /**
   * Maps each loaded extractor to the id it was registered under, and that id is what writeFeature
   * prints in the first column. initExtractors replaces this map with an IdentityHashMap, so two
   * extractor objects are distinct keys even if they are equal.
   */
  private Map<FeatureExtractor, String> extractors = new HashMap<>();

  /**
   * Maps a feature name to the extractor that last produced it. It accumulates across every
   * document this instance processes, so a name produced by two extractors is credited to
   * whichever one ran last.
   */
  private Map<String, FeatureExtractor> featuresToExtractorsMap = new HashMap<>();

  private FeaturesFilterExecutor featuresFilterExecutor;

  @Override
  protected void initExtractors() {
    // The filter executor is keyed by executionName and is given a minimum-frequency filter and a
    // duplicates filter for the feature sets added in extractFocusFeatures.
    featuresFilterExecutor = FeaturesFilterExecutorManager.createIfAbsent(executionName, ImmutableList.of(new MinFrequencyFilter(minFeaturesFrequency), new DuplicatesFeatureFilter()));
    Map<String, String> params = Collections.singletonMap("languageModelFolder", languageModelFolder);
    componentRegister = new ComponentRegister(Paths.get(feRegistryFolder));
    extractors = loadExtractorMap();
    List<FeatureExtractor> list = new ArrayList<>(extractors.keySet());
    // Extractors are initialised with the language model folder as their only parameter. This
    // happens before the empty check, so the init call also runs on an empty list.
    LifecycleEventExecutor.getInstance().executeInit(list, new HashMap<>(params), indexBuilder, FOCUS_ELEMENT_CLASS);
    // With no extractors, nothing is registered with addExtractor and only a warning is logged.
    if (extractors.values().isEmpty()) {
      getLogger().warn("Feature extraction without configured extractors");
      return;
    }
    extractors.keySet().forEach(this::addExtractor);
  }

  @Override
  protected void extractAndWriteFeatures(Document document, UimaDocument uimaDocument) {
    String id = FilenameUtils.getName(uimaDocument.getId());
    // The file is named after the document id without its folder, so "in/doc7.xml" becomes
    // doc7.xml.csv in feResultFolder.
    Path outputFile = Paths.get(feResultFolder).resolve(id + ".csv");

    // The gold category comes from the document's single ClassifiedGoldDocument and is repeated in
    // the last column of every row.
    String category = document.selectSingle(ClassifiedGoldDocument.class).getCategory();
    FocusFeatures focusFeatures = extractFocusFeatures(document, uimaDocument);

    // Each document gets its own file, compressed or not according to compressFeatures. An
    // IOException from opening or closing it becomes an SdkException.
    try (CSVPrinter csvPrinter = new CSVPrinter(FeatureFileUtils.createWriter(outputFile, compressFeatures), CSVFormat.RFC4180.withHeader(Iterables.toArray(HeuristicUtils.BINARY_CLASS_HEADERS, String.class)))) {
      focusFeatures.getAllFeatures().forEach(f -> writeFeature(f, category, csvPrinter));
    } catch (IOException ex) {
      throw new SdkException("Error while writing feature extractor results to files");
    }
  }

  private Map<FeatureExtractor, String> loadExtractorMap() {
    // Every listed id must resolve in the register, and a single unknown id aborts initialisation
    // with an SdkException.
    Collection<String> extractorIds = ComponentRegisterUtils.readComponentIds(Paths.get(feConfigFolder).resolve("extractor-ids.txt"));
    Map<FeatureExtractor, String> map = new IdentityHashMap<>();

    for (String extractorId : extractorIds) {
      Optional<FeatureExtractor> featureExtractorOpt = componentRegister.find(extractorId);

      if (featureExtractorOpt.isPresent()) {
        map.put(featureExtractorOpt.get(), extractorId);
      } else {
        throw new SdkException(String.format("Feature extractor with id %s is not present in Component register", extractorId));
      }
    }

    return map;
  }

  private FocusFeatures extractFocusFeatures(Document document, UimaDocument uimaDocument) {
    DocumentAnnotation focusAnn = document.getDocumentAnnotaion();
    UimaElement focusElem = uimaDocument.findElementByAnnotation(focusAnn);
    FocusFeatures featureResult = new FocusFeatures(focusAnn);

    // For each document, startOver is called first, and then poll yields extractors one at a time
    // until it returns empty.
    componentExecutor.execute(controller -> {
      controller.startOver();

      for (Optional<FeatureExtractor> extractorOpt = controller.poll(); extractorOpt.isPresent(); extractorOpt = controller.poll()) {
        FeatureExtractor extractor = extractorOpt.get();

        // A failing extractor is reported with onError and contributes no features, while the
        // remaining extractors still run.
        try {
          Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = extractor.extract(uimaDocument, focusElem);
          // zero-valued features are dropped
          Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> nonEmptyFeatures = features.stream().filter(feature -> feature.getValue() != 0).collect(Collectors.toList());

          controller.onCompleted(extractor);
          // For example, if an extractor returns a=1.0 and b=0.0, only a is mapped to that
          // extractor and added to the result.
          nonEmptyFeatures.forEach(feature -> this.featuresToExtractorsMap.put(feature.getName(), extractor));
          featureResult.add(extractor, convertFeatures(nonEmptyFeatures));
        } catch (Exception e) {
          controller.onError(extractor);
        }
      }
    });

    // The feature set is handed to the filter executor before being returned for writing.
    featuresFilterExecutor.add(featureResult);

    return featureResult;
  }

  private static List<Feature> convertFeatures(Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extractorFeatures) {
    return extractorFeatures.stream().map(f -> new Feature(f.getName(), f.getValue())).collect(Collectors.toList());
  }

  /**
   * Writes one row holding the id of the extractor credited with the feature name, a hash of the
   * name, the value and the gold class. The lookup depends on featuresToExtractorsMap having been
   * filled for this name during extraction.
   */
  private void writeFeature(Feature feature, String trueClass, CSVPrinter csvPrinter) {
    try {
      csvPrinter.printRecord(extractors.get(featuresToExtractorsMap.get(feature.getName())), FeatureExtractorHashUtils.generateHash(feature.getName()), feature.getValue(), trueClass);
    } catch (IOException ex) {
      throw new SdkException("Error while writing feature extractor results.");
    }
  }

}
