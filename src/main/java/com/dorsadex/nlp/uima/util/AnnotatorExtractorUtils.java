/*
 * Runs text through UIMA analysis engines and returns every annotation of one type. Each full
 * extract call builds a fresh JCas and sets its document text. It then lets an optional consumer
 * pre-annotate the text (LINE_CONSUMER adds line spans) before processing it with one engine or a
 * sequence of engines. The selected annotations are copied into a new list. The description
 * overload creates a new engine on every call, while the engine overloads reuse the engine they
 * are given.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.types.LineAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.uima.UIMAException;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

public final class AnnotatorExtractorUtils {

  /**
   * Adds one LineAnnotation per segment split on carriage returns. The offset advances by the
   * segment length plus one for the dropped separator. Example: "ab\rcde" yields spans 0 to 2 and
   * 3 to 6. String.split drops trailing empty segments, so none are annotated.
   */
  public static final BiConsumer<JCas, String> LINE_CONSUMER = (jCas, doc) -> {
    int startOffset = 0;
    for (String line : doc.split("\r")) {
      LineAnnotation chunk = new LineAnnotation(jCas);
      chunk.setBegin(startOffset);
      chunk.setEnd(startOffset + line.length());

      chunk.addToIndexes();

      startOffset += line.length() + 1;
    }
  };

  private AnnotatorExtractorUtils() {
  }

  public static <T extends Annotation> List<T> extract(String doc,
      AnalysisEngineDescription engineDescription,
      Class<T> type) throws UIMAException {
    return extract(doc, engineDescription, type, null);
  }

  public static <T extends Annotation> List<T> extract(String doc,
      AnalysisEngine engine,
      Class<T> type) throws UIMAException {
    return extract(doc, engine, type, null);
  }

  public static <T extends Annotation> List<T> extract(String doc,
      AnalysisEngineDescription engineDescription,
      Class<T> type, BiConsumer<JCas, String> jCasConsumer) throws UIMAException {
    AnalysisEngine engine = AnalysisEngineFactory.createEngine(engineDescription);
    return extract(doc, engine, type, jCasConsumer);
  }

  public static <T extends Annotation> List<T> extract(String doc,
      AnalysisEngine engine,
      Class<T> type, BiConsumer<JCas, String> jCasConsumer) throws UIMAException {
    JCas jCas = JCasFactory.createJCas();
    jCas.setDocumentText(doc);

    if (jCasConsumer != null) {
      // The consumer runs before processing so that the engines see the annotations it adds.
      jCasConsumer.accept(jCas, doc);
    }

    engine.process(jCas);

    return new ArrayList<>(JCasUtil.select(jCas, type));
  }

  public static <T extends Annotation> List<T> extract(String doc,
      Collection<AnalysisEngine> enginePipeline, Class<T> type, BiConsumer<JCas, String> jCasConsumer) throws UIMAException {
    JCas jCas = JCasFactory.createJCas();
    jCas.setDocumentText(doc);

    if (jCasConsumer != null) {
      jCasConsumer.accept(jCas, doc);
    }

    // All engines share one JCas in the collection's iteration order, so later engines see earlier
    // engines' output.
    for (AnalysisEngine engine : enginePipeline) {
      engine.process(jCas);
    }

    return new ArrayList<>(JCasUtil.select(jCas, type));
  }
}
