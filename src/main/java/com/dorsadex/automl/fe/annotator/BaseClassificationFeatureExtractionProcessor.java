/*
 * Runs a configured list of feature extractors over documents, with a per-extractor time limit
 * enforced by a TimeLimitComponentExecutor. A subclass builder supplies the extractors either as
 * objects or as JSON, along with timing settings. initialize creates and initializes the
 * extractors and builds the executor around them, so it must run before any document method, since
 * componentExecutor is null until then. For each document a subclass calls
 * startDocumentProcessing, then extractFeatures, then endDocumentProcessing. The document cache
 * built from the extractors' indexes is created at the start and cleaned at the end, and destroy
 * hands the extractors to the lifecycle executor for teardown.
 */
package com.dorsadex.automl.fe.annotator;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for classification feature extraction processors.
 */
public abstract class BaseClassificationFeatureExtractionProcessor implements AutoMLProcessor {

  private static final Logger logger =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Focus element passed to index registration, extractor init and the document-start hooks.
   */
  private static final Class FOCUS_ELEMENT_CLASS = Content.class;
  /**
   * Default check period in seconds, used when the builder's feTimeLimit is never set or is given
   * null.
   */
  private static final int FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT = 60;

  /**
   * Filled only by initExtractors; initialize builds the time-limit executor from this same list.
   */
  protected final List<FeatureExtractor> extractors = new ArrayList<>();
  protected String languageModelFolder;

  private final LifecycleEventExecutor lifecycleExecutor;
  /**
   * Receives index registrations during extractor init and again on every startDocumentProcessing
   * call.
   */
  private DefaultCacheBuilder indexBuilder;
  private TimeLimitComponentExecutor<FeatureExtractor> componentExecutor;

  private String featureExtractorsJson;
  private List<FeatureExtractor<?>> featureExtractors;
  private Long seed;
  private boolean interruptOnTimeout;
  private int feTimeLimit;
  private int numOfTimeoutsToBan;

  /**
   * Only copies builder settings; no extractor is created until initialize runs.
   */
  public <T extends BaseClassificationFeatureExtractionProcessor, B extends Builder<T, B>> BaseClassificationFeatureExtractionProcessor(
      Builder<T, B> builder) {
    this.lifecycleExecutor = LifecycleEventExecutor.getInstance();
    this.indexBuilder = new DefaultCacheBuilder();

    this.featureExtractorsJson = builder.featureExtractorsJson;
    this.featureExtractors = builder.featureExtractors;
    this.seed = builder.seed;
    this.languageModelFolder = builder.languageModelFolder;
    this.interruptOnTimeout = builder.interruptOnTimeout;
    this.feTimeLimit = builder.feTimeLimit;
    this.numOfTimeoutsToBan = builder.numOfTimeoutsToBan;
  }

  @OnInit
  public void initialize() {
    try {
      // Any failure, including an IOException from JSON parsing, is rethrown as SdkException, so
      // initialization fails as a whole.
      initExtractors();
    } catch (Exception e) {
      throw new SdkException(e);
    }

    // feTimeLimit becomes the executor's check period in seconds, so the default of 60 means a
    // 60-second check.
    this.componentExecutor = new TimeLimitComponentExecutor.Builder<FeatureExtractor>(extractors)
        .checkPeriod(feTimeLimit, TimeUnit.SECONDS)
        .numOfTimeoutsToBan(numOfTimeoutsToBan)
        .interruptOnTimeout(interruptOnTimeout)
        .build();
  }

  @OnDestroy
  public void destroy() {
    lifecycleExecutor.executeDestroy(extractors);
  }

  protected void startDocumentProcessing(AutoMLDocument document) {
    extractors.forEach(extractor -> {
      // Each extractor's indexes are looked up from its class and added before the document cache
      // is created from indexBuilder.
      indexBuilder.addIndexData(lifecycleExecutor.findIndexes(extractor.getClass()), FOCUS_ELEMENT_CLASS);
    });

    document.initializeCache(indexBuilder.getIndexes());
    // Drains the controller; an extractor whose document-start hook throws is logged and reported
    // with onError, and the loop continues to the next extractor.
    componentExecutor.execute(controller -> {
      Optional<FeatureExtractor> featureExtractorOptional = controller.poll();
      while (featureExtractorOptional.isPresent()) {
        FeatureExtractor currentExtractor = featureExtractorOptional.get();
        try {
          lifecycleExecutor.executeOnDocumentStart(currentExtractor,
              document, FOCUS_ELEMENT_CLASS);
          controller.onCompleted(currentExtractor);
        } catch (Exception e) {
          logger.error("Error during on document start {} extractor {}", document.getId(),
              currentExtractor, e);
          controller.onError(currentExtractor);
        }

        featureExtractorOptional = controller.poll();
      }
    });
  }

  /**
   * Extracts features from the first content element of the document.
   */
  protected List<Feature> extractFeatures(Document document) {
    // The per-extractor map is thrown away, so callers get only the flat list.
    return extractFeatures(document, new HashMap<>());
  }

  /**
   * Also puts each extractor's features into featuresByExtractor.
   */
  protected List<Feature> extractFeatures(Document document,
      Map<FeatureExtractor<?>, Collection<Feature>> featuresByExtractor) {
    List<Feature> features = new ArrayList<>();
    // Only the first Content element is used; a document with none returns an empty list and runs
    // no extractor.
    Optional<Content> optionalContent = document.findAll(Content.class).stream()
        .findFirst();
    if (optionalContent.isPresent()) {
      Content content = optionalContent.get();
      componentExecutor.execute(controller -> {
        controller.startOver();
        Optional<FeatureExtractor> featureExtractorOptional = controller.poll();
        while (featureExtractorOptional.isPresent()) {
          FeatureExtractor currentExtractor = featureExtractorOptional.get();
          try {
            Collection<Feature> winFeatures = currentExtractor.extract(document, content);
            controller.onCompleted(currentExtractor);

            // Features are kept only while the current thread's interrupt flag is clear;
            // onCompleted has already been reported either way.
            if (!Thread.currentThread().isInterrupted()) {
              features.addAll(winFeatures);
              // If the caller's map already holds this extractor, its entry is replaced.
              featuresByExtractor.put(currentExtractor, winFeatures);
            }
          } catch (Exception e) {
            logger.error("Error during FE extract on document {} extractor {}", document.getId(),
                currentExtractor, e);
            controller.onError(currentExtractor);
          }

          featureExtractorOptional = controller.poll();
        }
      });
    }

    return features;
  }

  /**
   * Order matters: the executor is told first, then the completion hooks run, and only then is the
   * cache from startDocumentProcessing cleaned.
   */
  protected void endDocumentProcessing(AutoMLDocument document) {
    componentExecutor.onDocumentCompleted();
    lifecycleExecutor.executeOnDocumentComplete(extractors);
    document.cleanCache();
  }

  @SuppressWarnings("unchecked")
  protected void initExtractors() throws IOException {
    // Guava's ImmutableMap.of rejects null values, so an unset languageModelFolder throws
    // NullPointerException here, which initialize then wraps. The copy into a HashMap is what
    // allows randomSeed to be added.
    ImmutableMap<String, Object> resources = ImmutableMap.of(
        "languageModelFolder", languageModelFolder);
    Map<String, Object> initResources = new HashMap<>(resources);
    if (seed != null) {
      initResources.put("randomSeed", seed);
    }

    // Extractors given as objects take precedence over the extractor JSON.
    if (featureExtractors != null || featureExtractorsJson != null) {
      // The object list is copied rather than used directly; JSON input goes through an unchecked
      // cast to a list of extractors.
      List<FeatureExtractor> contextFeatureProducer = featureExtractors != null
          ? new ArrayList<>(featureExtractors)
          : (List<FeatureExtractor>) JsonSerializationUtil.readObjectFromString(featureExtractorsJson);

      // Init runs before the emptiness check and receives indexBuilder, so extractors can register
      // their indexes while they initialize.
      LifecycleEventExecutor.getInstance().executeInit(contextFeatureProducer, initResources,
          indexBuilder, FOCUS_ELEMENT_CLASS);

      // When neither source is set, this branch is skipped entirely: extractors stays empty and no
      // warning is logged.
      if (contextFeatureProducer.isEmpty()) {
        logger.warn("Feature extraction without configured extractors");
      } else {
        extractors.addAll(contextFeatureProducer);
      }
    }
  }

  public abstract static class Builder<T extends BaseClassificationFeatureExtractionProcessor, B extends Builder<T, B>> {

    private String featureExtractorsJson;
    private List<FeatureExtractor<?>> featureExtractors;
    private Long seed;
    private String languageModelFolder;
    /**
     * Defaults are a 60-second limit, a ban after 3 timeouts and no interrupting of timed-out
     * extractors.
     */
    private int feTimeLimit = FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT;
    private int numOfTimeoutsToBan = 3;
    private boolean interruptOnTimeout = false;

    public B featureExtractorsJson(String featureExtractorsJson) {
      this.featureExtractorsJson = featureExtractorsJson;
      // The unchecked self-type cast lets chained calls on a subclass builder keep returning that
      // subclass.
      return (B) this;
    }

    public B featureExtractors(List<FeatureExtractor<?>> featureExtractors) {
      this.featureExtractors = featureExtractors;
      return (B) this;
    }

    /**
     * Handed to the extractors' init as the "randomSeed" resource; null hands none.
     */
    public B seed(Long seed) {
      this.seed = seed;
      return (B) this;
    }

    public B languageModelFolder(String languageModelFolder) {
      this.languageModelFolder = languageModelFolder;
      return (B) this;
    }

    /**
     * A null argument keeps the current value, so an absent optional setting can be passed
     * straight through.
     */
    public B feTimeLimit(Integer feTimeLimit) {
      if (feTimeLimit != null) {
        this.feTimeLimit = feTimeLimit;
      }
      return (B) this;
    }

    public B numOfTimeoutsToBan(Integer numOfTimeoutsToBan) {
      // As with feTimeLimit, null leaves the default of 3 in place.
      if (numOfTimeoutsToBan != null) {
        this.numOfTimeoutsToBan = numOfTimeoutsToBan;
      }
      return (B) this;
    }

    public B interruptOnTimeout(boolean interruptOnTimeout) {
      this.interruptOnTimeout = interruptOnTimeout;
      return (B) this;
    }

    public abstract T build();
  }
}
