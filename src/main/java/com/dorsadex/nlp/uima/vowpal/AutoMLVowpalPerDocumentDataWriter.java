/*
 * Writes Vowpal feature instances into a separate file for each document by delegating to a fresh
 * VowpalDelegateDataWriter per document. startDocument must come before any write, since it
 * creates the delegate that write uses, and endDocument finishes that delegate; the writer-level
 * finish does nothing. The compression flag is read only when a delegate is created.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.nlp.uima.api.writer.AutoMLDocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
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
 * Vowpal {@link DataWriter}. It writes one feature file per document to the specified folder (the file name is derived from the document's).
 *
 * @see DataWriter
 * @see SequenceDataWriter
 */
public class AutoMLVowpalPerDocumentDataWriter implements DataWriter<String>, SequenceDataWriter<String>,
        AutoMLDocumentAwareWriter, CompressionSupportWriter {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final File outputFolder;
    private VowpalDelegateDataWriter delegateWriter;
    /**
     * Applies to delegates created after setCompression; a change has no effect on a document
     * whose delegate already exists.
     */
    private boolean compressFeatures = false;

    public AutoMLVowpalPerDocumentDataWriter(File outputFolder) {
        this.outputFolder = outputFolder;
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
    }

    @Override
    public void startDocument(Document document) {
        try {
            // Replaces any previous delegate; creation failures are logged and rethrown as
            // SdkException.
            this.delegateWriter = createDelegateWriter(document);
        } catch (Exception e) {
            logger.error("Can not create delegate writer", e);
            throw new SdkException(e);
        }
    }

    @Override
    public void endDocument(Document document) {
        try {
            // Finishing here is what completes each per-document file, since finish of this writer
            // does nothing.
            delegateWriter.finish();
        } catch (Exception e) {
            logger.error("Can not finish delegate writer", e);
            throw new SdkException(e);
        }
    }

    @Override
    public void write(List<Instance<String>> instances) {
        for (Instance<String> instance : instances) {
            delegateWriter.write(instance);
        }
    }

    @Override
    public void write(Instance<String> instance) {
        this.delegateWriter.write(instance);
    }

    @Override
    public void finish() {
        // nothing to do
    }

    @Override
    public void setCompression(boolean compressFeatures) {
        this.compressFeatures = compressFeatures;
    }

    protected VowpalDelegateDataWriter createDelegateWriter(Document document) throws IOException {
        // The feature file name is derived from the last path segment of the document id, e.g. an
        // id of in/docs/report.txt gives report.txt, and is resolved inside outputFolder.
        Path path = this.outputFolder.toPath().resolve(
        		FeatureFileUtils.createFeatureFileName(getDocumentFileName(document)));
        return new VowpalDelegateDataWriter(path.toFile(), compressFeatures);
    }

    private static String getDocumentFileName(Document document) {
        return new File(document.getId()).getName();
    }
}
