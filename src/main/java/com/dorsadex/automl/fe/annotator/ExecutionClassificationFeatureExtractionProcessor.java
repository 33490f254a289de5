/*
 * Runs a classifier loaded from a jar over each document. process hides gold elements, runs the
 * base class's document-start pass, extracts features from the first content element, scores them
 * and adds one whole-text label per score. It then ends the document pass and restores the saved
 * mode. Two system properties are read at construction: the execution profile and an output
 * directory; in the DEBUG profile, features are appended to a per-document file under that
 * directory. initialize must run before process, because it builds the classifier and, when
 * enabled, the feature-importance service; destroy closes the classifier if it is Closeable.
 */
package com.dorsadex.automl.fe.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.classifier.factory.JarClassifierFactory;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.statistics.ClassificationLiblinearFeatureImportanceService;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionClassificationFeatureExtractionProcessor extends
    BaseClassificationFeatureExtractionProcessor {

  private static final Logger logger = LoggerFactory
      .getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Subfolder of the outputDir property that receives the DEBUG feature files.
   */
  private static final String FEATURES_FOLDER = "features";

  private static final String PARAM_EXECUTION_PROFILE = "executionProfile";
  private static final String PARAM_OUTPUT_DIR = "outputDir";
  /**
   * Name of the document attribute that carries the feature-importance JSON.
   */
  private static final String LIBLINEAR_FEATURE_IMPORTANCE = "liblinear-feature-importance";
  /**
   * Null until initialize calls createClassifier, so initialize must come before any process call.
   */
  private Classifier<String> classifier;

  private String classifierJarPath;

  /**
   * When true, raw classifier scores go through the logistic function before they become label
   * scores.
   */
  private boolean needToNormalizeScore;
  private boolean enableFeatureImportance;
  private Integer featureImportanceCount;
  /**
   * Set only when enableFeatureImportance was true at initialize; documentProcessing checks this
   * field for null rather than checking the flag.
   */
  private ClassificationLiblinearFeatureImportanceService featureImportanceService;
  private ExecutionProfile executionProfile;

  private Path outputDir;

  public ExecutionClassificationFeatureExtractionProcessor(
      ExecutionClassificationFeatureExtractionProcessor.Builder builder) {
    super(builder);
    this.classifierJarPath = builder.classifierJarPath;
    this.needToNormalizeScore = builder.needToNormalizeScore;
    this.enableFeatureImportance = builder.enableFeatureImportance;
    this.featureImportanceCount = builder.featureImportanceCount;

    // An unset property means PRODUCTION; a value that is not a constant name makes valueOf throw,
    // so construction fails.
    executionProfile = ExecutionProfile
        .valueOf(System.getProperty(PARAM_EXECUTION_PROFILE, ExecutionProfile.PRODUCTION.name()));

    String outputParam = System.getProperty(PARAM_OUTPUT_DIR);
    if (outputParam != null) {
      // Features go to <outputDir>/features; when the property is unset outputDir stays null and
      // writeFeatures writes nothing.
      outputDir = Paths.get(outputParam).resolve(FEATURES_FOLDER);
    }
  }

  @Override
  @OnInit
  public void initialize() {
    super.initialize();
    // Runs after extractor setup, so a failure there means no classifier is created.
    this.createClassifier();
    if (enableFeatureImportance) {
      featureImportanceService = new ClassificationLiblinearFeatureImportanceService(classifierJarPath);
      featureImportanceService.setFeatureImportanceCount(featureImportanceCount);
    }
  }

  /**
   * Builds the classifier from the jar at classifierJarPath; an IOException is wrapped in
   * SdkException, so initialize fails.
   */
  private void createClassifier() {
    JarClassifierFactory factory = new JarClassifierFactory();
    factory.setClassifierJarPath(classifierJarPath);
    try {
      classifier = factory.createClassifier();
    } catch (IOException e) {
      logger.warn("Classifier cannot be created");
      throw new SdkException(e);
    }
  }

  @Override
  public void process(Document doc) {
    try {
      // A Document that is not an AutoMLDocument fails this cast, and the ClassCastException is
      // rethrown wrapped as SdkException.
      AutoMLDocument automlDocument = (AutoMLDocument) doc;
      DocumentMode documentMode = automlDocument.getMode();
      // Processing runs writable with gold elements hidden; the saved mode is put back only when
      // no exception is thrown.
      automlDocument.setMode(new DocumentMode().readOnly(false).showGoldElements(false));

      // Document-start hooks and cache setup must run before extraction, and endDocumentProcessing
      // clears that cache afterwards.
      startDocumentProcessing(automlDocument);

      documentProcessing(automlDocument);

      endDocumentProcessing(automlDocument);

      automlDocument.setMode(documentMode);
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  /**
   * Extracts features, scores them, adds the labels and, optionally, the importance attribute; any
   * exception is rethrown as SdkException.
   */
  protected void documentProcessing(AutoMLDocument document) {
    // extractFeatures fills this map with each extractor's own output, which the importance
    // service needs broken down per extractor.
    Map<FeatureExtractor<?>, Collection<Feature>> featuresByExtractor = new HashMap<>();
    List<Feature> features = extractFeatures(document, featuresByExtractor);

    try {
      if (ExecutionProfile.DEBUG.equals(executionProfile)) {
        // The features are written before scoring, so they are saved even when the classifier then
        // throws.
        writeFeatures(document, features);
      }

      Map<String, Double> scores = classifier.score(features);
      // Labels are added in label-name order, whatever order the classifier's map iterates in.
      scores.entrySet().stream().sorted(Map.Entry.comparingByKey())
          .forEachOrdered(
              entry -> {
                String labelName = entry.getKey();
                double currentScore = normalizeScore(entry.getValue());
                // Every label spans the whole text, from 0 to its length; for example, a
                // 120-character text gives labels covering 0 to 120.
                document.add(
                    Label.descriptor().setBegin(0)
                        .setEnd(document.getText().length())
                        .setName(labelName).setScore(currentScore));
              });

      if (featureImportanceService != null) {
        // The weights of the document's features per outcome go to the document as an attribute,
        // which the explanation printer writes out.
        featureImportanceService.addStatisticToFeatures(featuresByExtractor, document.getId());
        ClassificationLiblinearFeatureImportanceService.DocumentStatistics statistics =
            featureImportanceService.getAndRemoveFeaturesStatisticsFromService((ClassificationDocument) document);
        document.add(DocumentAttribute.descriptor()
            .setName(LIBLINEAR_FEATURE_IMPORTANCE)
            .setValue(GsonUtils.GSON.toJson(
                featureImportanceService.getClassificationFeatureStatistics(statistics))));
      }
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  /**
   * The document id names the file; for example, id doc7 writes doc7.fe under the features folder.
   */
  private void writeFeatures(AutoMLDocument document, List<Feature> features) {
    if (outputDir != null) {
      try {
        // The file is opened in append mode, so a second run on the same document id adds to its
        // .fe file; a write failure is only logged.
        FileUtils.writeStringToFile(
            outputDir.resolve(document.getId() + ".fe").toFile(),
            UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(features),
            StandardCharsets.UTF_8, true);
      } catch (IOException e) {
        logger.warn("Error saving features to {}", outputDir, e);
      }
    }
  }

  private double normalizeScore(double score) {
    if (this.needToNormalizeScore) {
      // Logistic function, e.g. 0 gives 0.5 and 2 gives about 0.881.
      score = 1 / (1 + Math.exp(-score));
    }
    return score;
  }

  @Override
  @OnDestroy
  public void destroy() {
    super.destroy();
    // Only a Closeable classifier is closed, and a close failure is logged, not thrown.
    if (classifier instanceof Closeable) {
      try {
        ((Closeable) classifier).close();
      } catch (IOException e) {
        logger.info(e.getMessage(), e);
      }
    }
  }

  /**
   * Adds the classifier settings to the base builder; score normalization and feature importance
   * are off by default.
   */
  public static class Builder extends
      BaseClassificationFeatureExtractionProcessor.Builder<ExecutionClassificationFeatureExtractionProcessor, Builder> {

    private String classifierJarPath;
    private boolean needToNormalizeScore = false;
    private boolean enableFeatureImportance = false;
    private Integer featureImportanceCount;

    public Builder enableFeatureImportance(boolean enableFeatureImportance) {
      this.enableFeatureImportance = enableFeatureImportance;
      return this;
    }

    /**
     * Handed unchanged to the importance service in initialize; a null value is not replaced by a
     * default here.
     */
    public Builder featureImportanceCount(Integer featureImportanceCount) {
      this.featureImportanceCount = featureImportanceCount;
      return this;
    }

    public Builder classifierJarPath(String classifierJarPath) {
      this.classifierJarPath = classifierJarPath;
      return this;
    }

    public Builder needToNormalizeScore(boolean needToNormalizeScore) {
      this.needToNormalizeScore = needToNormalizeScore;
      return this;
    }

    @Override
    public ExecutionClassificationFeatureExtractionProcessor build() {
      // The constructor reads the executionProfile and outputDir system properties, so they must
      // be set before build is called.
      return new ExecutionClassificationFeatureExtractionProcessor(this);
    }
  }
}
