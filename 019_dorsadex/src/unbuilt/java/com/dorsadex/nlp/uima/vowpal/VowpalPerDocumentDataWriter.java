/*
 * Sends ClearTK instances to one Vowpal Wabbit feature file per document. It creates a fresh
 * VowpalDelegateDataWriter in startDocument and finishes it in endDocument. For each document the
 * calls run in the order setCompression, startDocument, write, endDocument; a write before any
 * startDocument finds no delegate. Each feature file sits directly in outputFolder, so every
 * delegate reads its weights from the same outputFolder/.model folder.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.writer.DocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.ICompressionSupportWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.cleartk.ml.SequenceDataWriter;
import org.cleartk.util.ViewUriUtil;

/**
 * Writes Vowpal Wabbit feature output, one file per document.
 */
public class VowpalPerDocumentDataWriter implements DocumentAwareWriter, ICompressionSupportWriter, DataWriter<String>, SequenceDataWriter<String> {

    private final File outputFolder;
    private VowpalDelegateDataWriter delegateWriter;
    /**
     * Read only when a delegate is created, so a change takes effect from the next startDocument.
     */
    private boolean compressFeatures = false;

    public VowpalPerDocumentDataWriter(File outputFolder) throws FileNotFoundException {
        this.outputFolder = outputFolder;
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
    }

    @Override
    public void startDocument(JCas jcas) throws CleartkProcessingException {
        try {
            // The file name is the last path part of the view's URI, passed through
            // FeatureFileUtils.createFeatureFileName.
            Path path = this.outputFolder.toPath().resolve(
                    FeatureFileUtils.createFeatureFileName(new File(ViewUriUtil.getURI(jcas)).getName()));
            this.delegateWriter = new VowpalDelegateDataWriter(path.toFile(), compressFeatures);
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void endDocument(JCas jcas) throws CleartkProcessingException {
        try {
            // Ends this document's delegate; the next startDocument replaces it with a new one.
            this.delegateWriter.finish();
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void write(List<Instance<String>> instances) throws CleartkProcessingException {
        for (Instance<String> instance : instances) {
            this.delegateWriter.write(instance);
        }
    }

    @Override
    public void write(Instance<String> instance) throws CleartkProcessingException {
        this.delegateWriter.write(instance);
    }

    @Override
    public void finish() throws CleartkProcessingException {
    }

    /**
     * Get document file name
     *
     * @param jcas JCas object
     * @return File name
     * @throws AnalysisEngineProcessException if the view URI cannot be read
     */
    private static String getDocumentFileName(JCas jcas) throws AnalysisEngineProcessException {
        URI uri = ViewUriUtil.getURI(jcas);
        File dataFile = new File(uri);
        return dataFile.getName();
    }

    @Override
    public void setCompression(boolean compress) {
        this.compressFeatures = compress;
    }
}
