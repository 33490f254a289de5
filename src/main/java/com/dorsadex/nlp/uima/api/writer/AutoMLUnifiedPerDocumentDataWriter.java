/*
 * Writes training instances into one feature file per document by creating a new
 * UnifiedEncodedDataWriter delegate for each document. For each document, calls must run
 * startDocument, then any writes, then endDocument. Writes go to whichever delegate the latest
 * startDocument created, and the delegate field is null before the first startDocument.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves each document to its own file in AutoML unified format.
 */
public class AutoMLUnifiedPerDocumentDataWriter implements DataWriter<String>,
    SequenceDataWriter<String>, AutoMLDocumentAwareWriter, CompressionSupportWriter {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final File outputFolder;

  private UnifiedEncodedDataWriter delegateWriter;
  /**
   * This flag is read only when a delegate is created, so setCompression affects documents started
   * after the call, not the one in progress.
   */
  private boolean compressFeatures = false;

  public AutoMLUnifiedPerDocumentDataWriter(File outputFolder) {
    this.outputFolder = outputFolder;

    // mkdirs also creates any missing parent directories.
    if (!outputFolder.exists()) {
      outputFolder.mkdirs();
    }
  }

  @Override
  public void startDocument(Document document) {

    try {
      // An IO failure is logged and rethrown unchecked as SdkException, so callers of
      // startDocument get no checked exception.
      delegateWriter = createDelegateWriter(document);
    } catch (IOException e) {
      logger.error("Can not create delegate writer", e);
      throw new SdkException(e);
    }
  }

  @Override
  public void write(List<Instance<String>> batch) {
    delegateWriter.write(batch);
  }

  @Override
  public void write(Instance<String> instance) {
    delegateWriter.write(instance);
  }

  @Override
  public void endDocument(Document document) {

    try {
      delegateWriter.finish();
    } catch (Exception e) {
      logger.error("Can not finish training data writer", e);
      throw new SdkException(e);
    }
  }

  @Override
  public void finish() {
    // all resources specific to document are closed in endDocument
  }

  @Override
  public void setCompression(boolean compressFeatures) {
    this.compressFeatures = compressFeatures;
  }

  protected UnifiedEncodedDataWriter createDelegateWriter(Document document) throws IOException {

    // E.g. the id "batch/a/doc1.txt" keeps only its last name "doc1.txt", giving "doc1.txt.fe"
    // directly inside outputFolder; documents whose ids share a final name map to the same file
    // name.
    String fileName = FeatureFileUtils.createFeatureFileName(getDocumentFileName(document));

    Path filePath = outputFolder.toPath().resolve(fileName);

    // The resolved path is split back into folder and name because the delegate's constructor
    // takes them separately.
    return new UnifiedEncodedDataWriter(filePath.getParent().toFile(),
        filePath.getFileName().toString(), compressFeatures);
  }

  private static String getDocumentFileName(Document document) {
    return new File(document.getId()).getName();
  }

}
