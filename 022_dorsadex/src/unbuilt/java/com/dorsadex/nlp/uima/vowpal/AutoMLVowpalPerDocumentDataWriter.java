/*
 * Writes Vowpal Wabbit feature data as one file per document. startDocument opens a
 * VowpalDelegateDataWriter on a file in the output folder named from the document id, each write
 * forwards instances to that delegate unchanged, and endDocument finishes it. For each document
 * the calls must come in the order startDocument, write, endDocument, because only startDocument
 * sets the delegate field and the next document replaces it. The compression flag is read only
 * when a delegate is created, so setCompression affects only documents started after it.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.writer.AutoMLDocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.cleartk.ml.SequenceDataWriter;

/**
 * Extracts features for each document and stores them and item with the same name as document
 */
public class AutoMLVowpalPerDocumentDataWriter implements AutoMLDocumentAwareWriter, CompressionSupportWriter, DataWriter<String>, SequenceDataWriter<String> {

    private final File outputFolder;
    private VowpalDelegateDataWriter delegateWriter;
    private boolean compressFeatures = false;

    /**
     * Creates the output folder and any missing parents up front, so every per-document file can
     * be opened directly inside it.
     */
    public AutoMLVowpalPerDocumentDataWriter(File outputFolder) {
        this.outputFolder = outputFolder;
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
    }

    @Override
    public void startDocument(Document document) throws CleartkProcessingException {
        try {
            this.delegateWriter = createDelegateWriter(document);
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void endDocument(Document document) throws CleartkProcessingException {
        try {
            this.delegateWriter.finish();
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void write(List<Instance<String>> instance) throws CleartkProcessingException {
        for (Instance<String> i : instance) {
            delegateWriter.write(i);
        }
    }

    @Override
    public void write(Instance<String> instance) throws CleartkProcessingException {
        delegateWriter.write(instance);
    }

    @Override
    public void finish() {

    }

    @Override
    public void setCompression(boolean compressFeatures) {
        this.compressFeatures = compressFeatures;
    }

    /**
     * Protected so a subclass can change where or how each document's writer is made; the file
     * name is FeatureFileUtils.createFeatureFileName applied to the document's base name.
     */
    protected VowpalDelegateDataWriter createDelegateWriter(Document document) throws IOException {

        Path relativeResolved = outputFolder.toPath().resolve(FeatureFileUtils.createFeatureFileName(documentFileName(document)));
        return new VowpalDelegateDataWriter(relativeResolved.toFile(), compressFeatures);
    }

    /**
     * Keeps only the last path segment of the id, so an id such as in/batch/doc1.txt gives
     * doc1.txt, and ids that differ only in their directories give the same name.
     */
    private static String documentFileName(Document document) {
        return new File(document.getId()).getName();
    }

}
