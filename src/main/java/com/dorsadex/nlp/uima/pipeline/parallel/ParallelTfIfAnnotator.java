/*
 * Extends TfIdfFEAnnotator so that each document's features become one instance, written to its
 * own file named after the document. The outcome is the gold category when the document has a
 * ClassifiedGoldDocument; otherwise the instance has no outcome.
 */
package com.dorsadex.nlp.uima.pipeline.parallel;

import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;

public class ParallelTfIfAnnotator extends TfIdfFEAnnotator {

  public final static String INSTANCES_FILE_SUFFIX = ".instances";

  @Override
  public void initialize(UimaContext context) throws ResourceInitializationException {
    super.initialize(context);
  }

  @Override
  protected void extractAndWriteFeatures(Document doc, UimaDocument uimaDocument)
      throws AnalysisEngineProcessException {
    List<Feature> features = extractFeatures(doc, uimaDocument);

    URI uri = doc.getUri();
    // Example: URI path /corpus/a/doc1.txt gives doc1.txt.instances; only the last path part is
    // kept, so documents with the same name in different folders map to one file.
    String fileName = new File(uri.getPath()).getName() + INSTANCES_FILE_SUFFIX;
    Instance<String> instance;
    if (doc.exists(ClassifiedGoldDocument.class)) {
      ClassifiedGoldDocument gold = doc.selectSingle(ClassifiedGoldDocument.class);
      instance = new Instance<>(gold.getCategory(), features);
    } else {
      instance = new Instance<>(features);
    }

    ((ParallelInstanceDataWriter<String>)dataWriter).write(instance, fileName);
    // Called once for every document; with the parallel writer, finish does nothing.
    dataWriter.finish();
  }
}
