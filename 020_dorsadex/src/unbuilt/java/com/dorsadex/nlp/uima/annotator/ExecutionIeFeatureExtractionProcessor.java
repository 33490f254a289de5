/*
 * Scores the focus elements of a document with a classifier loaded from a jar and turns the scores
 * into scored chunks. initialize must run first: it loads the classifier, optionally a checker
 * classifier, and, by reflection, a processor that maps a list of score maps to outcomes. For each
 * document, process extracts features for the focus elements under each search element and scores
 * each one. In the DEBUG profile it can also write the features out. The outcomes then feed chunk
 * creation, chunk scoring and optional top-one filtering, and the surviving chunks are added to
 * the document. After that, the checker labels the focus elements under scored annotations as
 * correct or incorrect. The document is writable only while these results are added.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.classifier.factory.JarClassifierFactory;
import com.dorsadex.nlp.automl.checkermodel.CheckerModelResult;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.annotator.ie.sequence.ISequenceOfTagsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.Outcome;
import com.dorsadex.nlp.uima.annotator.util.ChunkScoreCalculator;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.vds.nlp.model.checker.CheckerClassifier;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionIeFeatureExtractionProcessor<S extends Element, F extends Element, C extends Chunk>
    extends BaseIeFeatureExtractionProcessor<S, F, C> {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final String FEATURES_FOLDER = "features";
  private static final String PARAM_EXECUTION_PROFILE = "executionProfile";
  private static final String PARAM_OUTPUT_DIR = "outputDir";

  private final boolean keepOnlyHighestScoredChunks;
  private final boolean needToNormalizeScore;
  private final String sequenceOfOutcomeProcessorClassName;
  private final String checkerModelFolder;
  private final boolean applyCheckerModel;
  private final String classifierJarPath;
  private Classifier<String> classifier;
  private ISequenceOfTagsProcessor sequenceOfOutcomeProcessor;
  private CheckerClassifier checkerClassifier;
  private ExecutionProfile executionProfile;
  private Path outputDir;

  private ExecutionIeFeatureExtractionProcessor(Builder<S, F, C> builder) {
    super(builder);
    this.keepOnlyHighestScoredChunks = builder.keepOnlyHighestScoredChunks;
    this.needToNormalizeScore = builder.needToNormalizeScore;
    this.sequenceOfOutcomeProcessorClassName = builder.sequenceOfOutcomeProcessorClassName;
    this.checkerModelFolder = builder.checkerModelFolder;
    this.applyCheckerModel = builder.applyCheckerModel;
    this.classifierJarPath = builder.classifierJarPath;

    // System properties are read once per instance; an unknown profile name makes valueOf throw
    // IllegalArgumentException at construction.
    this.executionProfile = ExecutionProfile.valueOf(System.getProperty(PARAM_EXECUTION_PROFILE, "PRODUCTION"));
    final String dirPath = System.getProperty(PARAM_OUTPUT_DIR);
    // Without the outputDir property, outputDir stays null and feature dumps are skipped even in
    // DEBUG.
    if (dirPath != null) {
      this.outputDir = Paths.get(dirPath).resolve(FEATURES_FOLDER);

    }
  }

  @OnInit
  @Override
  public void initialize() {
    // Classifier loading and reflective construction throw checked exceptions, and all of them are
    // rethrown as SdkException; checker load failures are swallowed inside
    // initializeCheckerClassifier and never reach here.
    try {
      super.initialize();
      initializeClassifier();
      initializeCheckerClassifier();
      initializeSequenceOfOutcomeProcessor();
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  @Override
  public void process(Document document) {
    try {
      // Only AutoMLDocument is supported; any other type fails the cast, and that failure surfaces
      // as SdkException.
      final AutoMLDocument autoMLDocument = (AutoMLDocument) document;
      // Extraction runs read-only with gold elements hidden; extractAndScore switches to writable
      // only for its additions and ends read-only again.
      autoMLDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
      // The cache is built from the index builder's indexes before startDocument, so feature
      // extraction can use it.
      autoMLDocument.initializeCache(indexBuilder.getIndexes());
      featureExtractionExecutor.startDocument(autoMLDocument, focusTClass);
      extractAndScore(autoMLDocument);
      featureExtractionExecutor.endDocument(autoMLDocument);
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  @OnDestroy
  @Override
  public void destroy() {
    // The executor is destroyed unconditionally; the classifier is closed only when it implements
    // Closeable, and a close failure is logged rather than thrown.
    featureExtractionExecutor.destroy();
    if (classifier instanceof Closeable) {
      try {
        ((Closeable) classifier).close();
      } catch (IOException e) {
        logger.warn("Failed to close classifier.", e);
      }
    }
  }

  private void extractAndScore(AutoMLDocument document) {
    // Copies the search elements into a new list, so the loop does not iterate the collection
    // findAll returned.
    final Collection<S> CHUNKS = new ArrayList<>(document.findAll(searchTClass));
    // listOfScores and fieldElements are filled together in each callback, so index i of both
    // always refers to the same focus element. The sequence processor and ChunkScoreCalculator
    // rely on that pairing.
    List<Map<String, Double>> listOfScores = new ArrayList<>();
    List<F> fieldElements = new ArrayList<>();
    for (S chunk : CHUNKS) {
      final Collection<F> fieldInfos = document.findCovered(focusTClass, chunk);

      featureExtractionExecutor.extractFeatures(document, fieldInfos, features -> {

        // Only the DEBUG profile with outputDir set writes one JSON line per focus element to
        // outputDir/features/<documentId>.fe. Writing appends, so the file grows across runs. A
        // write failure is logged and scoring goes on.
        if (ExecutionProfile.DEBUG.equals(executionProfile)) {
          if (outputDir != null) {
            try {
              final List<UnifiedFeature> featureList = features.getAllFeatures().stream()
                  .map(UnifiedFeature::new)
                  .collect(Collectors.toList());
              final Element focusElement = features.getFocusElement();
              final InstanceWithText instanceWithText = new InstanceWithText(
                  focusElement.getText(),
                  focusElement.getBegin(),
                  focusElement.getEnd()
              );
              final UnifiedInstance unifiedInstance = new UnifiedInstance(instanceWithText, featureList);

              FileUtils.writeStringToFile(
                  outputDir.resolve(document.getId() + ".fe").toFile(),
                  UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(unifiedInstance) + System.lineSeparator(),
                  StandardCharsets.UTF_8,
                  true
              );
            } catch (IOException e) {
              logger.warn("Error saving features to {}", outputDir, e);
            }
          }
        }

        Map<String, Double> scores;

        try {
          // A classifier failure aborts the whole document.
          scores = classifier.score(features.getAllFeatures());
          // Normalization is applied to each label's score separately; keys come from a map, so
          // toMap never sees duplicates.
          scores = scores.entrySet().stream().collect(
              Collectors.toMap(
                  Map.Entry::getKey,
                  entry -> normalizeScore(entry.getValue())
              )
          );
        } catch (Exception e) {
          throw new SdkException(e);
        }

        listOfScores.add(scores);
        fieldElements.add((F) features.getFocusElement());
      });
    }

    // Chunk and checker results can be added only while the document is writable.
    document.setMode(new DocumentMode().readOnly(false).showGoldElements(false));

    // Outcome order follows listOfScores, one per scored focus element in extraction order.
    final List<Outcome> outcomes = sequenceOfOutcomeProcessor.process(listOfScores);

    List<String> outcomeNames = outcomes.stream().map(Outcome::getName).collect(Collectors.toList());
    List<C> chunks = chunking.createChunks(document, fieldElements, outcomeNames);
    final List<C> scoredChunks = new ChunkScoreCalculator<>(chunks, fieldElements, outcomes).calculateChunksScore();
    // Sorting by descending score and taking one keeps only the best chunk: scores 0.4, 0.9, 0.7
    // leave the 0.9 chunk. The sort is stable, so the first of tied maxima wins, and an empty list
    // stays empty.
    final List<C> filteredChunks = keepOnlyHighestScoredChunks ? scoredChunks.stream().sorted(Comparator.comparing(Chunk::getScore).reversed()).limit(1).collect(Collectors.toList()) : scoredChunks;
    filteredChunks.forEach(chunk ->
        document.add(
            Chunk.descriptor()
                .setBegin(chunk.getBegin()).setEnd(chunk.getEnd())
                .setChunkType(chunk.getChunkType())
                .setScore(chunk.getScore())
                .setDataValue(chunk.getDocument().getText().substring(chunk.getBegin(), chunk.getEnd()))
        )
    );


    Collection<C> scoredChunkAnnotations;
    // The checker step runs only when a checker was loaded and the document holds annotations of
    // scoredAnnotationClass.
    if (checkerClassifier != null && !(scoredChunkAnnotations = document.findAll(scoredAnnotationClass)).isEmpty()) {
      // The type of the first annotation found becomes the name of every checker result in this
      // document.
      final String chunkType = scoredChunkAnnotations.iterator().next().getChunkType();
      // Collects the focus elements under every scored annotation; an element covered by two
      // annotations appears twice and is checked twice.
      List<F> fis = scoredChunkAnnotations.stream().map(anno -> document.findCovered(focusTClass, anno))
          .flatMap(Collection::stream).collect(Collectors.toList());
      featureExtractionExecutor.extractFeatures(document, fis, features -> {
        try {
          final List allFeatures = features.getAllFeatures();
          // The checker receives the classifier's raw scores; normalizeScore is not applied on
          // this path.
          Map<String, Double> scores = classifier.score(allFeatures);
          final Optional<Integer> integerLabel = checkerClassifier.classify(scores, allFeatures);
          // No result is added when the checker returns no label.
          integerLabel.ifPresent(label -> {
            final Element focusElement = features.getFocusElement();
            document.add(CheckerModelResult.descriptor()
                .setBegin(focusElement.getBegin())
                .setEnd(focusElement.getEnd())
                .setName(chunkType)
                .setValue(ExecutionIeFeatureExtractionProcessor.toOutcomeName(label)));
          });
        } catch (Exception e) {
          throw new SdkException(e);
        }
      });
    }

    document.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
  }


  /**
   * Writes the same JSON line as the DEBUG branch of extractAndScore, but checks only outputDir
   * and not the profile.
   */
  private void saveFeatures(AutoMLDocument document, AutoMLFocusFeatures features) {
    if (outputDir != null) {
      try {
        final List<UnifiedFeature> featureList = features.getAllFeatures().stream()
            .map(UnifiedFeature::new)
            .collect(Collectors.toList());

        final Element focusElement = features.getFocusElement();
        final InstanceWithText instanceWithText = new InstanceWithText(
            focusElement.getText(),
            focusElement.getBegin(),
            focusElement.getEnd()
        );
        final UnifiedInstance unifiedInstance = new UnifiedInstance(instanceWithText, featureList);

        FileUtils.writeStringToFile(
            outputDir.resolve(document.getId() + ".fe").toFile(),
            UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(unifiedInstance) + System.lineSeparator(),
            StandardCharsets.UTF_8,
            true
        );
      } catch (IOException e) {
        logger.warn("Error saving features to {}", outputDir, e);
      }
    }
  }

  /**
   * Runs the same outcome, chunk, score, filter and add steps as the end of extractAndScore, then
   * runCheckerModel, without changing the document mode.
   */
  private void chunkAndScore(Document document, List<F> fieldElements, List<Map<String, Double>> listOfScores) {
    final List<Outcome> outcomes = sequenceOfOutcomeProcessor.process(listOfScores);

    final List<C> chunks = createChunksFromOutcomes(document, fieldElements, outcomes);
    final List<C> scoredChunks = new ChunkScoreCalculator<>(chunks, fieldElements, outcomes).calculateChunksScore();
    final List<C> filteredChunks = keepOnlyHighestScoredChunks ? keepHighestScoredChunk(scoredChunks) : scoredChunks;
    filteredChunks.forEach(chunk ->
        document.add(
            Chunk.descriptor()
                .setBegin(chunk.getBegin()).setEnd(chunk.getEnd())
                .setChunkType(chunk.getChunkType())
                .setScore(chunk.getScore())
                .setDataValue(chunk.getDocument().getText().substring(chunk.getBegin(), chunk.getEnd()))
        )
    );
    runCheckerModel(document);
  }

  private List<C> createChunksFromOutcomes(Document document, List<F> fieldElements, List<Outcome> outcomes) {
    List<String> outcomeNames = getOutcomeNames(outcomes);
    return chunking.createChunks(document, fieldElements, outcomeNames);
  }

  private static List<String> getOutcomeNames(List<Outcome> outcomes) {
    return outcomes.stream()
        .map(Outcome::getName)
        .collect(Collectors.toList());
  }

  private static <T extends Chunk> List<T> keepHighestScoredChunk(List<T> scoredChunks) {
    // Same top-one rule as in extractAndScore: the stable descending sort keeps the earliest chunk
    // among equal top scores.
    return scoredChunks.stream()
        .sorted(Comparator.comparing(Chunk::getScore).reversed())
        .limit(1)
        .collect(Collectors.toList());
  }

  private void initializeSequenceOfOutcomeProcessor() throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
    // The named class needs a public no-argument constructor and must implement
    // ISequenceOfTagsProcessor; otherwise the cast fails, and initialize rethrows that as
    // SdkException.
    sequenceOfOutcomeProcessor = (ISequenceOfTagsProcessor) Class.forName(sequenceOfOutcomeProcessorClassName).getConstructor().newInstance();
  }

  private void initializeCheckerClassifier() {
    // A failed load leaves checkerClassifier null, which turns off the checker step instead of
    // failing initialization.
    if (applyCheckerModel) {
      try {
        checkerClassifier = new CheckerClassifier(checkerModelFolder);
      } catch (Exception e) {
        logger.warn("Cannot initialize Checker Classifier instance.", e);
        //ignoring initialization error, will not check predicted chunks in this case
      }
    }
  }

  /**
   * Same checker pass as the end of extractAndScore; it reads and adds to the document in whatever
   * mode the caller left it.
   */
  private void runCheckerModel(Document document) {
    Collection<C> scoredChunkAnnotations;
    if (checkerClassifier != null && !(scoredChunkAnnotations = document.findAll(scoredAnnotationClass)).isEmpty()) {
      final String chunkType = scoredChunkAnnotations.iterator().next().getChunkType();
      List<F> fis = scoredChunkAnnotations.stream().map(anno -> document.findCovered(focusTClass, anno))
          .flatMap(Collection::stream).collect(Collectors.toList());
      featureExtractionExecutor.extractFeatures(document, fis, features -> {
        try {
          final List allFeatures = features.getAllFeatures();
          Map<String, Double> scores = classifier.score(allFeatures);
          final Optional<Integer> integerLabel = checkerClassifier.classify(scores, allFeatures);
          integerLabel.ifPresent(label -> {
            final Element focusElement = features.getFocusElement();
            document.add(CheckerModelResult.descriptor()
                .setBegin(focusElement.getBegin())
                .setEnd(focusElement.getEnd())
                .setName(chunkType)
                .setValue(toOutcomeName(label)));
          });
        } catch (Exception e) {
          throw new SdkException(e);
        }
      });
    }
  }

  private static String toOutcomeName(Integer label) {
    // Any label other than the checker's correct value, whatever its number, maps to "incorrect".
    if (CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE.equals(label)) {
      return "correct";
    }
    return "incorrect";
  }

  private void initializeClassifier() {
    JarClassifierFactory classifierFactory = new JarClassifierFactory();
    classifierFactory.setClassifierJarPath(classifierJarPath);
    try {
      // A jar that cannot be read fails initialization with SdkException.
      classifier = classifierFactory.createClassifier();
    } catch (IOException e) {
      throw new SdkException(e);
    }
  }

  private double normalizeScore(double score) {
    if (needToNormalizeScore) {
      // Logistic sigmoid, mapping any real score into (0, 1): 0 gives 0.5, 2 gives about 0.881,
      // and -2 gives about 0.119.
      return 1.0 / (1.0 + Math.exp(-score));
    }
    return score;
  }

  public static class Builder<S extends Element, F extends Element, C extends Chunk>
      extends BaseIeFeatureExtractionProcessor.Builder<S, F, C, ExecutionIeFeatureExtractionProcessor<S, F, C>, Builder<S, F, C>> {

    /**
     * Defaults: keep only the top chunk, leave raw scores as they are, use the BIESO sequence
     * processor, and no checker.
     */
    private boolean keepOnlyHighestScoredChunks = true;
    private boolean needToNormalizeScore = false;
    private String sequenceOfOutcomeProcessorClassName = "com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor";
    private String checkerModelFolder;
    private boolean applyCheckerModel = false;
    private String classifierJarPath;

    public Builder(Class<S> searchTClass, Class<F> focusTClass, Class<C> scoredAnnotationClass) {
      super(searchTClass, focusTClass, scoredAnnotationClass);
    }

    public Builder<S, F, C> keepOnlyHighestScoredChunks(boolean keepOnlyHighestScoredChunks) {
      this.keepOnlyHighestScoredChunks = keepOnlyHighestScoredChunks;
      return this;
    }

    public Builder<S, F, C> needToNormalizeScore(boolean needToNormalizeScore) {
      this.needToNormalizeScore = needToNormalizeScore;
      return this;
    }

    public Builder<S, F, C> sequenceOfOutcomeProcessorClassName(String sequenceOfOutcomeProcessorClassName) {
      // A null name is ignored, so the BIESO default stays in place.
      if (sequenceOfOutcomeProcessorClassName != null) {

        this.sequenceOfOutcomeProcessorClassName = sequenceOfOutcomeProcessorClassName;
      }
      return this;
    }

    public Builder<S, F, C> checkerModelFolder(String checkerModelFolder) {
      this.checkerModelFolder = checkerModelFolder;
      return this;
    }

    public Builder<S, F, C> applyCheckerModel(boolean applyCheckerModel) {
      // With this false, checkerModelFolder is never read and no checker results are added.
      this.applyCheckerModel = applyCheckerModel;
      return this;
    }

    public Builder<S, F, C> classifierJarPath(String classifierJarPath) {
      this.classifierJarPath = classifierJarPath;
      return this;
    }

    @Override
    public ExecutionIeFeatureExtractionProcessor<S, F, C> build() {
      return new ExecutionIeFeatureExtractionProcessor<>(this);
    }
  }
}
