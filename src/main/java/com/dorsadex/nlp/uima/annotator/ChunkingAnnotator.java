/*
 * Groups per-token label annotations into chunk annotations, once for model predictions and once
 * for gold labels, using a configurable ClearTK Chunking scheme. initialize builds two Chunking
 * instances of the chosen class: one maps ModelResult to ModelResultChunk, and the other maps
 * GoldOutcome to GoldChunk. process then creates chunks for each label kind and fills in the
 * features derived from the labels each chunk covers.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.GoldOutcome;
import com.dorsadex.nlp.uima.types.ModelResult;
import com.dorsadex.nlp.uima.types.ModelResultChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.chunking.Chunking;
import org.cleartk.score.type.ScoredAnnotation;

public class ChunkingAnnotator extends JCasAnnotator_ImplBase {

  /**
   * The class must declare a constructor taking the label annotation class, the chunk class and a
   * feature name, because initialize looks up exactly that constructor by reflection.
   */
  @ConfigurationParameter(name = "chunkingClass", mandatory = false, defaultValue = "org.cleartk.ml.chunking.BiesoChunking")
  private Class<? extends Chunking> chunkingClass;

  /**
   * Copied onto every model result chunk; when the parameter is unset, the chunks get a null fold
   * name.
   */
  @ConfigurationParameter(name = "foldName", mandatory = false, description = "fold name")
  private String foldName;

  private Chunking<String, ModelResult, ModelResultChunk> modelResultChunking;
  private Chunking<String, GoldOutcome, GoldChunk> goldChunking;

  public static AnalysisEngineDescription getDescription(Class<? extends Chunking> chunkingClass, String foldName)
      throws ResourceInitializationException {
    return AnalysisEngineFactory.createEngineDescription(ChunkingAnnotator.class,
        "chunkingClass", chunkingClass,
        "foldName", foldName);
  }

  @Override
  public void initialize(UimaContext context) throws ResourceInitializationException {
    super.initialize(context);

    try {
      // The two chunkings differ only in their annotation and chunk classes, and both are given
      // the feature name "name".
      modelResultChunking = chunkingClass
          .getDeclaredConstructor(Class.class, Class.class, String.class)
          .newInstance(ModelResult.class, ModelResultChunk.class, "name");

      goldChunking = chunkingClass
          .getDeclaredConstructor(Class.class, Class.class, String.class)
          .newInstance(GoldOutcome.class, GoldChunk.class, "name");
    } catch (Exception e) {
      // Any reflection failure, such as a chunking class without the three-argument constructor,
      // is wrapped as an initialization error.
      throw new ResourceInitializationException(e);
    }
  }

  @Override
  public void process(JCas aCas) throws AnalysisEngineProcessException {
    // Model results
    List<ModelResult> modelResults = new ArrayList<>(JCasUtil.select(aCas, ModelResult.class));
    // Names are collected in the same order as the selected annotations, so the i-th name belongs
    // to the i-th annotation when createChunks pairs them.
    List<String> modelResultNames = modelResults.stream().map(ModelResult::getName).collect(Collectors.toList());
    List<ModelResultChunk> modelResultChunks = modelResultChunking.createChunks(aCas, modelResults, modelResultNames);
    modelResultChunks.forEach(chunk -> {
      List<ModelResult> coveredNodes = JCasUtil.selectCovered(ModelResult.class, chunk);
      // The score is the mean of the scores of the model results inside the chunk, or 0.0 when
      // none lie inside. For example, covered scores 0.9 and 0.7 give 0.8.
      chunk.setScore(coveredNodes.stream().mapToDouble(ScoredAnnotation::getScore).average().orElse(0.0));
      // The value joins the covered values with single spaces in index order, so New and York
      // become New York.
      chunk.setValue(coveredNodes.stream().map(ModelResult::getValue).collect(Collectors.joining(" ")));
      chunk.setFoldName(foldName);
    });

    // Gold results
    List<GoldOutcome> goldOutcomes = new ArrayList<>(JCasUtil.select(aCas, GoldOutcome.class));
    List<String> goldOutcomesNames = goldOutcomes.stream().map(GoldOutcome::getName).collect(Collectors.toList());
    // Gold chunks get only a joined value; they carry no score and no fold name.
    List<GoldChunk> goldOutcomeChunks = goldChunking.createChunks(aCas, goldOutcomes, goldOutcomesNames);
    goldOutcomeChunks.forEach(chunk -> {
      List<GoldOutcome> coveredNodes = JCasUtil.selectCovered(GoldOutcome.class, chunk);
      chunk.setValue(coveredNodes.stream().map(GoldOutcome::getValue).collect(Collectors.joining(" ")));
    });
  }

  /**
   * Runs the same model-result chunking steps as the first half of process.
   */
  private void processModelResults(JCas aCas) throws AnalysisEngineProcessException {
    // Model results
    List<ModelResult> modelResults = new ArrayList<>(JCasUtil.select(aCas, ModelResult.class));
    List<String> modelResultNames = modelResults.stream().map(ModelResult::getName).collect(Collectors.toList());
    List<ModelResultChunk> modelResultChunks = modelResultChunking.createChunks(aCas, modelResults, modelResultNames);
    modelResultChunks.forEach(chunk -> {
      List<ModelResult> coveredNodes = JCasUtil.selectCovered(ModelResult.class, chunk);
      chunk.setScore(coveredNodes.stream().mapToDouble(ScoredAnnotation::getScore).average().orElse(0.0));
      chunk.setValue(coveredNodes.stream().map(ModelResult::getValue).collect(Collectors.joining(" ")));
      chunk.setFoldName(foldName);
    });
  }

  /**
   * Runs the same gold chunking steps as the second half of process.
   */
  private void processGoldOutcomes(JCas aCas) throws AnalysisEngineProcessException {
    // Gold results
    List<GoldOutcome> goldOutcomes = new ArrayList<>(JCasUtil.select(aCas, GoldOutcome.class));
    List<String> goldOutcomesNames = goldOutcomes.stream().map(GoldOutcome::getName).collect(Collectors.toList());
    List<GoldChunk> goldOutcomeChunks = goldChunking.createChunks(aCas, goldOutcomes, goldOutcomesNames);
    goldOutcomeChunks.forEach(chunk -> {
      List<GoldOutcome> coveredNodes = JCasUtil.selectCovered(GoldOutcome.class, chunk);
      chunk.setValue(coveredNodes.stream().map(GoldOutcome::getValue).collect(Collectors.joining(" ")));
    });
  }
}
