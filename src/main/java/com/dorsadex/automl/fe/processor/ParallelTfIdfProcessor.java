/*
 * Turns each document into a tf-idf feature instance and writes it, one file per document, through
 * a writer class chosen at build time. The Builder carries the compression flag, an optional
 * JSON-serialized count extractor and the writer class. initialize builds the writer by reflection
 * under the language model folder and turns on compression when the writer supports it.
 * initExtractors wraps one count extractor in document-frequency and token-frequency tf-idf
 * extractors. process swaps the document mode, runs start, write and end in order, then puts the
 * saved mode back.
 */
package com.dorsadex.automl.fe.processor;

import com.dorsadex.automl.fe.annotator.BaseClassificationFeatureExtractionProcessor;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.api.writer.ParallelInstanceDataWriter;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.CountContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.tfidf.TfidfExtractor;
import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tf-idf feature extraction processor that writes instances through a parallel instance data writer.
 */
public class ParallelTfIdfProcessor extends BaseClassificationFeatureExtractionProcessor {

  /**
   * Subfolder of languageModelFolder that the writer is given as its root.
   */
  protected static final String INSTANCES_FOLDER_NAME = "instances";
  /**
   * Appended to the document id, so id "doc7" yields the file name "doc7.instances".
   */
  protected static final String INSTANCES_FILE_SUFFIX = ".instances";

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Only applied when the created writer implements CompressionSupportWriter.
   */
  private boolean compressFeatures;
  /**
   * A blank or absent value makes initExtractors fall back to the default extractor.
   */
  private String countsExtractorJson;

  /**
   * Must declare a constructor taking a single File, since the writer is built reflectively.
   */
  private Class<? extends ParallelInstanceDataWriter> writerClass;

  private ParallelInstanceDataWriter writer;

  public ParallelTfIdfProcessor(Builder builder) {
    super(builder);

    this.compressFeatures = builder.compressFeatures;
    this.countsExtractorJson = builder.countsExtractorJson;
    this.writerClass = builder.writerClass;
  }

  @Override
  @OnInit
  public void initialize() {
    super.initialize();

    // A failure is only logged, so writer stays null and the instanceof check below skips
    // compression.
    try {
      this.writer = writerClass
        .getDeclaredConstructor(File.class)
        .newInstance(Paths.get(languageModelFolder, INSTANCES_FOLDER_NAME).toFile());
    } catch (Exception e) {
      logger.error("Can not initialize data writer", e);
    }

    if (this.writer instanceof CompressionSupportWriter) {
      ((CompressionSupportWriter)this.writer).setCompression(this.compressFeatures);
    }
  }

  @Override
  public void process(Document document) {
    try {
      AutoMLDocument amlDocument = (AutoMLDocument) document;
      DocumentMode mode = amlDocument.getMode();
      // The previous mode was saved above; if any step below throws, it is not restored and the
      // error surfaces as SdkException.
      amlDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(true));

      // Extraction and writing happen between the base class's start and end calls for this
      // document.
      startDocumentProcessing(amlDocument);
      writeInstance(amlDocument);
      endDocumentProcessing(amlDocument);

      amlDocument.setMode(mode);
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  @Override
  protected void initExtractors() {
    FeatureExtractor extractor;

    // Null, empty and whitespace-only strings all select the default extractor.
    if (StringUtils.isNotBlank(this.countsExtractorJson)) {
      extractor = (FeatureExtractor) JsonSerializationUtil.readObjectFromString(this.countsExtractorJson);
    } else {
      extractor = createDefaultExtractor();
    }

    // Adds to the inherited extractor list, df extractor first, then tf.
    this.extractors.addAll(createTfidfExtractors(extractor));
  }

  private void writeInstance(AutoMLDocument document) {
    try {
      List features = extractFeatures(document);
      String fileName = document.getId() + INSTANCES_FILE_SUFFIX;
      // Only the first gold label is used; with none, the instance is built without a label.
      Optional<GoldLabel> goldLabel = document.findAll(GoldLabel.class).stream().findFirst();
      Instance instance = goldLabel
        .map(label -> new Instance(label.getName(), features))
        .orElseGet(() -> new Instance(features));
      // finish is called after every single write, so each document's file is completed on its
      // own.
      this.writer.write(instance, fileName);
      this.writer.finish();
    } catch (Exception exc) {
      throw new SdkException(exc);
    }
  }

  /**
   * Counts word-shape features of tokens, using a context that covers Token annotations.
   */
  private static FeatureExtractor<Content> createDefaultExtractor() {
    return new CountContextFeatureExtractor.Builder<Content, Token>()
      .contextClass(Token.class)
      .featureExtractor(new LowerCaseWordshapeFE())
      .addContext(new Context.Builder()
        .operation(Operations.covered(Token.class))
        .build())
      .build();
  }

  /**
   * Same reflective construction as in initialize, but the reflective exceptions reach the caller
   * instead of being logged.
   */
  private void createWriter() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
    this.writer = writerClass
      .getDeclaredConstructor(File.class)
      .newInstance(Paths.get(languageModelFolder, INSTANCES_FOLDER_NAME).toFile());
  }

  /**
   * Both tf-idf extractors share the same underlying extractor instance.
   */
  private static List<FeatureExtractor> createTfidfExtractors(FeatureExtractor extractor) {
    FeatureExtractor dfExtractor = new TfidfExtractor<>("df", extractor, TfidfExtractor.FrequencyType.DOCUMENT);
    FeatureExtractor tfExtractor = new TfidfExtractor<>("tf", extractor, TfidfExtractor.FrequencyType.TOKEN);
    return Arrays.asList(dfExtractor, tfExtractor);
  }


  public static class Builder extends BaseClassificationFeatureExtractionProcessor.Builder<ParallelTfIdfProcessor, Builder> {

    private boolean compressFeatures = false;
    private String countsExtractorJson;
    private Class<? extends ParallelInstanceDataWriter> writerClass;

    /**
     * A null argument keeps the default of false.
     */
    public Builder compressFeatures(Boolean compressFeatures) {
      if (compressFeatures != null) {
        this.compressFeatures = compressFeatures;
      }
      return this;
    }

    public Builder countsExtractorJson(String countsExtractorJson) {
      // A null argument keeps any earlier value.
      if (countsExtractorJson != null) {
        this.countsExtractorJson = countsExtractorJson;
      }
      return this;
    }

    /**
     * Unlike the other setters this accepts null, which makes writer construction in initialize
     * fail and be logged.
     */
    public ParallelTfIdfProcessor.Builder writerClass(Class<? extends ParallelInstanceDataWriter> writerClass) {
      this.writerClass = writerClass;
      return this;
    }

    @Override
    public ParallelTfIdfProcessor build() {
      return new ParallelTfIdfProcessor(this);
    }
  }


}
