/*
 * Runs a configured set of feature extractors over each CAS and writes the resulting feature
 * instances under an output folder, with each extractor call limited in time. initialize does the
 * following: it loads the extractor ids from extractor-ids.txt through the component register and
 * sets up a time-limited executor. It then collects index data for those extractors, gives
 * dictionary-aware extractors the dictionary provider, builds the chunking class reflectively and
 * wires all of this into a FastIeFeatureInstanceCreator. process wraps the CAS as a read-only
 * document, primes its cache with the collected indexes and brackets the instance creator's work
 * between the executor's startDocument and endDocument. destroy shuts the executor down.
 */
package com.dorsadex.automl.fe.annotator;

import com.google.common.collect.ImmutableList;
import com.dorsadex.automl.fe.instance.FastIeFeatureInstanceCreator;
import com.dorsadex.automl.filter.FeaturesFilterExecutor;
import com.dorsadex.automl.filter.FeaturesFilterExecutorManager;
import com.dorsadex.automl.filter.MinFrequencyFilter;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryAware;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryProvider;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.feature.executor.FeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.SeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElement;
import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.nlp.uima.model.UimaIeDocument;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.ExternalResource;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.chunking.Chunking;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastSelectionFeatureExtractionAnnotator<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ExtendedChunk>
    extends JCasAnnotator_ImplBase {

  public static final String PARAM_SCORED_ANNOTATION_CLASS = "scoredAnnotationClass";
  public static final String PARAM_PATH_TO_CHUNK_TYPE = "pathToChunkType";
  public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
  public static final String PARAM_FE_REGISTRY = "feRegistryFolder";
  public static final String SUB_MODEL_NAME = "subModelName";
  /**
   * This is kept as a string because annotation default values are strings, and it is read as 60
   * seconds.
   */
  private static final String FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT = "60";

  private static final Logger logger = LoggerFactory.getLogger(FastSelectionFeatureExtractionAnnotator.class);

  @ConfigurationParameter(name = PARAM_FE_REGISTRY, description = "fe registry")
  private String feRegistryFolder;

  @ConfigurationParameter(name = PARAM_FE_CONFIG_FOLDER, description = "fe config folder")
  private String feConfigFolder;

  @ConfigurationParameter(name = SUB_MODEL_NAME, description = "sub model name")
  private String subModelName;

  @ConfigurationParameter(name = "outputDirectory", description = "Result of feature extraction")
  private String feResultFolder;

  @ConfigurationParameter(name = "focusTClass")
  private Class<FOCUS_T> focusTClass;

  @ConfigurationParameter(name = "searchTClass")
  private Class<SEARCH_T> searchTClass;

  @ConfigurationParameter(name = "chunkingClass")
  private Class<? extends Chunking<String, FOCUS_T, CHUNK_TYPE>> chunkingClass;

  @ConfigurationParameter(name = PARAM_SCORED_ANNOTATION_CLASS, mandatory = false, defaultValue = "com.dorsadex.nlp.uima.types.ExtendedChunk")
  private Class<CHUNK_TYPE> scoredAnnotationClass;

  @ConfigurationParameter(name = PARAM_PATH_TO_CHUNK_TYPE, mandatory = false, defaultValue = "chunkType")
  private String pathToChunkType;

  /**
   * Holds a JSON object whose values are parsed as strings into initParams and passed to every
   * extractor at init.
   */
  @ConfigurationParameter(name = "feInitParams", mandatory = false, description = "Language model folder used by language model extractors")
  private String initParamsJson;

  @ConfigurationParameter(name = "compressFeatures", mandatory = false, description = "Use compression in feature writer (if supported)", defaultValue = "false")
  private boolean compressFeatures;

  @ConfigurationParameter(name = "featureExtractorTimeLimit", mandatory = false, description = "Feature extractor timeout (seconds)", defaultValue = FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT)
  private int feTimeLimit;

  @ConfigurationParameter(name = "numberOfFeatureExtractorTimeoutsToBan", mandatory = false, description = "num timeouts to ban", defaultValue = "3")
  private int numOfTimeoutsToBan;

  @ConfigurationParameter(name = "minFeaturesFrequency")
  private int minFeaturesFrequency;

  /**
   * This is optional. When it is absent, dictionary-aware extractors are still handed the null
   * field.
   */
  @ExternalResource(key = "multiDictionaryProvider", mandatory = false)
  private MultiDictionaryProvider multiDictionaryProvider;

  private final LifecycleEventExecutor featureExtractionLifecycleExecutor = LifecycleEventExecutor.getInstance();

  /**
   * Filled once in loadExtractors and passed by reference to the instance creator, mapping each
   * extractor to its register id.
   */
  private final Map<FeatureExtractor, String> extractors = new HashMap<>();

  /**
   * Collects the indexes the extractors need during initialize. process reads them to set up each
   * document's cache.
   */
  private DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();

  private Map<String, Object> initParams = Collections.emptyMap();

  private FastIeFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> featureInstanceCreator;

  private ComponentRegister componentRegister;

  private FeatureExtractionExecutor featureExtractionExecutor;


  @Override
  public void initialize(UimaContext context) throws ResourceInitializationException {
    try {
      super.initialize(context);

      componentRegister = new ComponentRegister(Paths.get(feRegistryFolder));

      // Each extractor call gets feTimeLimit seconds (60 by default). Interruption on timeout is
      // enabled, and the ban threshold is numOfTimeoutsToBan (3 by default).
      featureExtractionExecutor = new SeparateTimeLimitFeatureExtractionExecutor(feTimeLimit, TimeUnit.SECONDS)
          .setNumOfTimeoutsToBan(numOfTimeoutsToBan)
          .setInterruptOnTimeout(true);

      // This must run before loadExtractors, because the executor's init receives initParams.
      initParams = parseInitParams();

      loadExtractors();

      logger.info("Found {} feature extractors", extractors.size());

      // This must follow loadExtractors, because it iterates the loaded extractors.
      addIndexDataForExtractors();

      injectDictionaries();

      // chunkingClass must declare a constructor taking (Class, Class, String). Any reflective
      // failure is wrapped in ResourceInitializationException by the catch below.
      Chunking<String, FOCUS_T, CHUNK_TYPE> chunking = chunkingClass.getDeclaredConstructor(Class.class, Class.class, String.class)
          .newInstance(focusTClass, scoredAnnotationClass, pathToChunkType);

      Path feResultPath = Paths.get(feResultFolder);
      // Creates the output folder and any missing parents, and does nothing if the folder already
      // exists.
      Files.createDirectories(feResultPath);

      // The filter executor is keyed by subModelName and is given only a minimum-frequency filter.
      FeaturesFilterExecutor featuresFilterExecutor = FeaturesFilterExecutorManager.createIfAbsent(subModelName, ImmutableList.of(new MinFrequencyFilter(minFeaturesFrequency)));
      featureInstanceCreator = new FastIeFeatureInstanceCreator.Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE>()
          .searchClass(searchTClass)
          .focusClass(focusTClass)
          .scoredAnnotationClass(scoredAnnotationClass)
          .chunking(chunking)
          .extractors(extractors)
          .extractorExecutor(featureExtractionExecutor)
          .compressFeatures(compressFeatures)
          .feResultFolder(feResultPath)
          .featuresFilterExecutor(featuresFilterExecutor)
          .build();
    } catch (Exception ex) {
      throw new ResourceInitializationException(ex);
    }
  }

  private void addIndexDataForExtractors() {
    // Index data is registered against the UimaElement type matching focusTClass, the same focus
    // type used for executor init and startDocument.
    Class<? extends UimaElement> uimaElementType = UimaElementFactory.getInstance().findElementType(focusTClass);
    extractors.keySet()
        .forEach(extractor -> indexBuilder.addIndexData(featureExtractionLifecycleExecutor.findIndexes(extractor.getClass()), uimaElementType));
  }

  @Override
  public void process(JCas jcas) throws AnalysisEngineProcessException {
    try {
      final UimaDocument uimaDocument = UimaIeDocument.fromCas(jcas);
      // Extractors see the document in read-only mode with gold elements hidden.
      uimaDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(false));

      // The cache is built from the indexes collected at initialize, before startDocument, so the
      // extractors can use it.
      uimaDocument.initializeCache(indexBuilder.getIndexes());
      featureExtractionExecutor.startDocument(uimaDocument, focusTClass);

      featureInstanceCreator.create(uimaDocument);

      featureExtractionExecutor.endDocument(uimaDocument);
    } catch (Exception e) {
      throw new AnalysisEngineProcessException(e);
    }
  }

  @Override
  public void destroy() {
    featureExtractionExecutor.destroy();
  }

  private void loadExtractors() {
    Collection<String> extractorIds = ComponentRegisterUtils.readComponentIds(Paths.get(feConfigFolder).resolve("extractor-ids.txt"));

    // Ids that the register cannot resolve are skipped without error, so the extractor map may be
    // smaller than the id list.
    for (String extractorId : extractorIds) {
      Optional<FeatureExtractor> featureExtractorOpt = componentRegister.find(extractorId);
      featureExtractorOpt.ifPresent(component -> extractors.put(component, extractorId));
    }

    // The executor is initialised with the loaded extractors, the parsed params, the index builder
    // and the focus class.
    featureExtractionExecutor.init(new ArrayList<>(extractors.keySet()), initParams, indexBuilder, focusTClass);
  }

  private Map<String, Object> parseInitParams() {
    Map<String, Object> params;

    // Without JSON the map is empty. With JSON it is parsed as a string-to-string map, so every
    // value is a String even though the type says Object.
    if (initParamsJson != null) {
      params = GsonUtils.GSON.fromJson(initParamsJson, GsonUtils.TYPE_MAP_STRING_STRING);
    } else {
      params = Collections.emptyMap();
    }
    return params;
  }

  /**
   * Only FeatureExtractorAdapter instances whose wrapped extractor is MultiDictionaryAware receive
   * the provider, and all other extractors are left untouched.
   */
  private void injectDictionaries() {
    extractors
        .keySet()
        .stream()
        .filter(extractor -> extractor instanceof FeatureExtractorAdapter
            && ((FeatureExtractorAdapter) extractor).getFeatureExtractor() instanceof MultiDictionaryAware)
        .forEach(extractor -> {
          ((MultiDictionaryAware) ((FeatureExtractorAdapter) extractor).getFeatureExtractor()).setDictionary(multiDictionaryProvider);
        });
  }

}
