/*
 * Annotator that prints a running document number to standard output for each processed CAS. It
 * also prints a notice when the CAS holds no Chunk annotations. The counter belongs to the
 * instance, so numbering starts at 1 for each annotator instance. Because the counter is an atomic
 * integer, the increment stays consistent if several threads call the same instance.
 */
package com.dorsadex.nlp.uima.util;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.Chunk;

public class OcrCellTagPrinter extends JCasAnnotator_ImplBase {

  private final AtomicInteger curIdx = new AtomicInteger();

  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    return AnalysisEngineFactory.createEngineDescription(OcrCellTagPrinter.class);
  }

  @Override
  public void process(JCas jCas) throws AnalysisEngineProcessException {
    System.out.println("Document # " + curIdx.incrementAndGet());

    final Collection<Chunk> cells = JCasUtil.select(jCas, Chunk.class);
    if (cells.isEmpty()) {
      System.out.println("There are no chunks");
    }

    for (Chunk cell : cells) {
    }
  }
}
