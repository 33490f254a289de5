/*
 * Writes training instances into one feature file per document inside a fixed output folder.
 * startDocument must come before any write, because it builds a fresh UnifiedEncodedDataWriter
 * named after the document, and every write forwards to that delegate. endDocument finishes the
 * delegate, so the writer-level finish has nothing left to do. The compression flag is read only
 * when a delegate is created, so a change takes effect from the next startDocument.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AutoMLUnifiedPerDocumentDataWriter implements DataWriter<String>, SequenceDataWriter<String>, AutoMLDocumentAwareWriter, CompressionSupportWriter {
    private final File outputFolder;
    private UnifiedEncodedDataWriter delegateWriter;
    private boolean compressFeatures = false;

    /**
     * The folder and any missing parents are created up front so each per-document delegate can
     * write straight into it.
     */
    public AutoMLUnifiedPerDocumentDataWriter(File outputFolder) {
        this.outputFolder = outputFolder;
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
    }

    @Override
    public void startDocument(Document document) {
        try {
            this.delegateWriter = createDelegateWriter(document);
        } catch (IOException ioe) {
            throw new SdkException("Can not create delegate writer", ioe);
        }
    }

    @Override
    public void write(List<Instance<String>> seq) {
        delegateWriter.write(seq);
    }

    @Override
    public void write(Instance<String> inst) {
        delegateWriter.write(inst);
    }

    @Override
    public void endDocument(Document document) {
        try {
            delegateWriter.finish();
        } catch (Exception e) {
            throw new SdkException("Can not finish training data writer", e);
        }
    }

    /**
     * Each document's delegate is already finished in endDocument, so there is nothing to flush
     * here.
     */
    @Override
    public void finish() {
        //do nothing
    }

    protected UnifiedEncodedDataWriter createDelegateWriter(Document document) throws IOException {
        // Example: document id "/data/in/report.txt" gives "report.txt", then "report.txt.fe";
        // resolving against the folder and taking getFileName again leaves only "report.txt.fe",
        // which is passed with the folder.
        String fileName = outputFolder.toPath().resolve(FeatureFileUtils.createFeatureFileName(documentFileName(document))).getFileName().toString();
        UnifiedEncodedDataWriter unifiedEncodedDataWriter = new UnifiedEncodedDataWriter(outputFolder, fileName, compressFeatures);
        return unifiedEncodedDataWriter;
    }

    private static String documentFileName(Document document) {
        return new File(document.getId()).getName();
    }

    @Override
    public void setCompression(boolean isCompressionEnabled) {
        this.compressFeatures = isCompressionEnabled;
    }
}
