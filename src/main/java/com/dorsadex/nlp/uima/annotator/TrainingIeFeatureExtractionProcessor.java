/*
 * Extracts training features from each document and writes them through a configurable data
 * writer. initialize must run first: it creates the writer reflectively, loads an optional set of
 * feature hashes to filter by and parses the NER candidate list, then hands all of these, with the
 * builder's settings, to one feature instance creator. process puts each document into read-only
 * mode with gold elements hidden, primes its cache with the index builder's indexes, and runs the
 * creator between the executor's start and end calls. destroy shuts the executor down and then
 * finishes the writer.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.annotator.instance.AutoMLDefaultFeatureInstanceCreator;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.feature.adapter.ContinuousFeatureAdapter;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * S, F and C are the search element, focus element and chunk types whose classes are passed to the
 * builder's constructor.
 */
public class TrainingIeFeatureExtractionProcessor<S extends Element, F extends Element, C extends Chunk>
    extends BaseIeFeatureExtractionProcessor<S, F, C>
{

  /**
   * Instantiated in initializeWriter, so it must declare a constructor taking a single File.
   */
  private final Class<? extends DataWriter<String>> writerClass;

  private final String feOutputFolder;
  /**
   * Defaults to -1 in the builder and is passed on unchanged to the feature instance creator.
   */
  private final int windowSizeAroundGoldAndNer;
  /**
   * A JSON array of strings; the builder default "[]" parses to an empty list.
   */
  private final String nerCandidatesJson;
  private final boolean removeDupValueTokens;
  private final boolean ignoreSameDocument;
  private final boolean skipPagesWithoutGolds;
  private final boolean compressFeatures;
  /**
   * Path of a file of feature hashes; when null, the creator receives a null filter set rather
   * than an empty one.
   */
  private final String filteredFeaturesFile;

  /**
   * Stays null until initializeWriter succeeds, which is why destroy checks it.
   */
  private DataWriter<String> writer;
  /**
   * Built once in initialize and reused for every document, so process fails if initialize has not
   * run.
   */
  private AutoMLDefaultFeatureInstanceCreator<S, F, C> featureInstanceCreator;
  private List<ElementFilter<S, F>> elementFilters;
  private final ContinuousFeatureAdapter featureAdapter;
  private final AutoMlFeatureMapper autoMlFeatureMapper;
  private final Map<FeatureExtractor<?>, String> featureExtractorHashMapping;

  public TrainingIeFeatureExtractionProcessor(Builder<S, F, C> builder) {
    super(builder);
    this.featureAdapter = builder.featureAdapter;
    this.autoMlFeatureMapper = builder.autoMlFeatureMapper;
    this.featureExtractorHashMapping = builder.featureExtractorHashMapping;
    this.writerClass = builder.writerClass;
    this.elementFilters = builder.elementFilters;
    this.windowSizeAroundGoldAndNer = builder.windowSizeAroundGoldAndNer;
    this.nerCandidatesJson = builder.nerCandidatesJson;
    this.removeDupValueTokens = builder.removeDupValueTokens;
    this.ignoreSameDocument = builder.ignoreSameDocument;
    this.skipPagesWithoutGolds = builder.skipPagesWithoutGolds;
    this.compressFeatures = builder.compressFeatures;
    this.filteredFeaturesFile = builder.filteredFeaturesFile;
    this.feOutputFolder = builder.feOutputFolder;
  }

  @Override
  @OnInit
  public void initialize() {
    // Any failure, including the checked reflection exceptions from initializeWriter, is rethrown
    // wrapped in SdkException.
    try {
      super.initialize();

      // The writer must exist before the creator is built, because the creator receives it through
      // dataWriter.
      initializeWriter();

      Set<Long> filteredFeatures = readFilteredFeatures();
      List<String> nerCandidates =
          GsonUtils.GSON.fromJson(nerCandidatesJson, GsonUtils.TYPE_LIST_STRING);
      featureInstanceCreator = new AutoMLDefaultFeatureInstanceCreator.Builder<S, F, C>()
          .searchClass(searchTClass)
          .focusClass(focusTClass)
          .scoredAnnotationClass(scoredAnnotationClass)
          .chunking(chunking)
          .nerCandidates(nerCandidates)
          .skipPagesWithoutGolds(skipPagesWithoutGolds)
          .ignoreSameDocument(ignoreSameDocument)
          .windowSizeAroundGoldAndNer(windowSizeAroundGoldAndNer)
          .removeDupValueTokens(removeDupValueTokens)
          .extractorExecutor(featureExtractionExecutor)
          .dataWriter(writer)
          .filteredFeatures(filteredFeatures)
          .elementFilters(elementFilters)
          .featureAdapter(featureAdapter)
          .autoMlFeatureMapper(autoMlFeatureMapper)
          .featureExtractorHashMapping(featureExtractorHashMapping)
          .build();

    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  @Override
  public void process(Document document) {
    try {
      // A document that is not an AutoMLDocument fails this cast and surfaces as an SdkException.
      AutoMLDocument autoMLDoc = (AutoMLDocument) document;
      // The mode is set before the cache is initialized and before any feature is extracted.
      autoMLDoc.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
      autoMLDoc.initializeCache(indexBuilder.getIndexes());

      // startDocument and endDocument bracket the extraction; if extraction throws, endDocument is
      // skipped for that document.
      featureExtractionExecutor.startDocument(autoMLDoc, focusTClass);
      extractFeatures(autoMLDoc);
      featureExtractionExecutor.endDocument(autoMLDoc);
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  @Override
  @OnDestroy
  public void destroy() {
    // The executor is shut down before the writer is finished.
    featureExtractionExecutor.destroy();
    // writer is null if initialize failed before or while creating it.
    if (writer != null) {
      writer.finish();
    }
  }

  private void initializeWriter()
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
    // The output folder string is converted to a File and passed to the writer's File constructor;
    // a null folder makes Paths.get throw.
    writer = writerClass.getDeclaredConstructor(File.class).newInstance(Paths.get(feOutputFolder).toFile());

    // Only writers implementing CompressionSupportWriter receive the compressFeatures flag; for
    // any other writer it has no effect.
    if (writer instanceof CompressionSupportWriter) {
      ((CompressionSupportWriter) writer).setCompression(compressFeatures);
    }
  }

  private Set<Long> readFilteredFeatures() {
    if (filteredFeaturesFile != null) {
      // Copying into a HashSet drops duplicate hashes read from the file.
      return new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile)));
    } else {
      return null;
    }
  }

  private void extractFeatures(AutoMLDocument autoMLDoc) {
    featureInstanceCreator.create(autoMLDoc);
  }

  /**
   * Unset options keep these defaults: window size -1, an empty NER candidate list, all flags
   * false, and null for the remaining references.
   */
  public static class Builder<S extends Element, F extends Element, C extends Chunk>
      extends BaseIeFeatureExtractionProcessor.Builder<S, F, C, TrainingIeFeatureExtractionProcessor<S, F, C>, Builder<S, F, C>> {

    private Class<? extends DataWriter<String>> writerClass;

    private int windowSizeAroundGoldAndNer = -1;
    private String nerCandidatesJson = "[]";
    private boolean removeDupValueTokens = false;
    private boolean ignoreSameDocument = false;
    private boolean skipPagesWithoutGolds = false;
    private boolean compressFeatures = false;
    private String filteredFeaturesFile;
    private String feOutputFolder;
    private List<ElementFilter<S, F>> elementFilters;
    private ContinuousFeatureAdapter featureAdapter;
    private AutoMlFeatureMapper autoMlFeatureMapper;
    private Map<FeatureExtractor<?>, String> featureExtractorHashMapping;

    /**
     * The three element classes go to the base builder, which this class later reads as
     * searchTClass and focusTClass.
     */
    public Builder(Class<S> searchTClass, Class<F> focusTClass, Class<C> chunkingTClass) {
      super(searchTClass, focusTClass, chunkingTClass);
    }

    public Builder<S, F, C> writerClass(Class<? extends DataWriter<String>> writerClass) {
      this.writerClass = writerClass;
      return this;
    }

    public Builder<S, F, C> elementFilters(List<ElementFilter<S, F>> elementFilters) {
      this.elementFilters = elementFilters;
      return this;
    }

    public Builder<S, F, C> featureAdapter(ContinuousFeatureAdapter featureAdapter) {
      this.featureAdapter = featureAdapter;
      return this;
    }

    public Builder<S, F, C> autoMlFeatureMapper(AutoMlFeatureMapper autoMlFeatureMapper) {
      this.autoMlFeatureMapper = autoMlFeatureMapper;
      return this;
    }

    /**
     * Id of each feature extractor, recorded in the autoMlFeatureMapper for its features.
     */
    public Builder<S, F, C> featureExtractorHashMapping(Map<FeatureExtractor<?>, String> featureExtractorHashMapping) {
      this.featureExtractorHashMapping = featureExtractorHashMapping;
      return this;
    }

    public Builder<S, F, C> windowSizeAroundGoldAndNer(int windowSizeAroundGoldAndNer) {
      this.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
      return this;
    }

    public Builder<S, F, C> nerCandidatesJson(String nerCandidatesJson) {
      this.nerCandidatesJson = nerCandidatesJson;
      return this;
    }

    public Builder<S, F, C> removeDupValueTokens(boolean removeDupValueTokens) {
      this.removeDupValueTokens = removeDupValueTokens;
      return this;
    }

    public Builder<S, F, C> ignoreSameDocument(boolean ignoreSameDocument) {
      this.ignoreSameDocument = ignoreSameDocument;
      return this;
    }

    public Builder<S, F, C> skipPagesWithoutGolds(boolean skipPagesWithoutGolds) {
      this.skipPagesWithoutGolds = skipPagesWithoutGolds;
      return this;
    }

    public Builder<S, F, C> compressFeatures(boolean compressFeatures) {
      this.compressFeatures = compressFeatures;
      return this;
    }

    public Builder<S, F, C> filteredFeaturesFile(String filteredFeaturesFile) {
      this.filteredFeaturesFile = filteredFeaturesFile;
      return this;
    }

    public Builder<S, F, C> feOutputFolder(String feOutputFolder) {
      this.feOutputFolder = feOutputFolder;
      return this;
    }

    /**
     * Each call creates a new processor from the builder's current values; nothing is checked
     * here, so a missing writerClass or output folder fails only in initialize.
     */
    @Override
    public TrainingIeFeatureExtractionProcessor<S, F, C> build() {
      return new TrainingIeFeatureExtractionProcessor<>(this);
    }
  }
}
