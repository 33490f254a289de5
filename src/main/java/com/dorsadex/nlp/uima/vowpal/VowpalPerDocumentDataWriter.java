/*
 * Writes Vowpal Wabbit feature data as one file per UIMA document, named from the last segment of
 * the view URI that ClearTK's ViewUriUtil returns. startDocument opens a VowpalDelegateDataWriter
 * in the output folder, each write converts the ClearTK instance to an SDK instance and forwards
 * it, and endDocument finishes the delegate. Each document needs startDocument before its writes
 * and endDocument after them. The compression flag is read only when a delegate is created.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.api.writer.DocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.util.FeatureConverter;

import java.io.File;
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

public class VowpalPerDocumentDataWriter implements CompressionSupportWriter, DocumentAwareWriter, DataWriter<String>, SequenceDataWriter<String> {

    private final File                     outputFolder;
    private       VowpalDelegateDataWriter delegateWriter;
    private boolean compressFeatures = false;

    /**
     * Creates the output folder and any missing parents so later per-document files can be opened
     * inside it.
     */
    public VowpalPerDocumentDataWriter(File outputFolder) {
        this.outputFolder = outputFolder;
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
    }

    @Override
    public void startDocument(JCas jCas) throws CleartkProcessingException {
        try {
            // Example: a view URI file:/data/in/doc1.txt yields doc1.txt, which FeatureFileUtils
            // turns into the feature file name inside the output folder.
            Path relativeResolved = outputFolder.toPath().resolve(FeatureFileUtils.createFeatureFileName(documentFileName(jCas)));
            this.delegateWriter = new VowpalDelegateDataWriter(relativeResolved.toFile(), compressFeatures);
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void endDocument(JCas jCas) throws CleartkProcessingException {
        try {
            this.delegateWriter.finish();
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void write(List<Instance<String>> instance) throws CleartkProcessingException {
        for(Instance<String> i : instance) {
            // Goes through write(Instance) so each list element gets the same feature conversion.
            write(i);
        }
    }

    /**
     * The delegate takes SDK features: the ClearTK ones are converted by FeatureConverter.
     */
    @Override
    public void write(Instance<String> instance) throws CleartkProcessingException {
        // The outcome string is passed on unchanged; only the features are converted.
        delegateWriter.write(new com.dorsadex.mlbridge.instance.Instance<>(instance.getOutcome(),
                FeatureConverter.convertCleartkToSdkFeatures(instance.getFeatures())));
    }

    /**
     * Nothing is held across documents; each file is completed in endDocument.
     */
    @Override
    public void finish() {

    }

    private static String documentFileName(JCas jCas) throws AnalysisEngineProcessException {
        URI uri = ViewUriUtil.getURI(jCas);
        // new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
        // URI, and startDocument wraps that as CleartkProcessingException.
        return new File(uri).getName();
    }

    @Override
    public void setCompression(boolean compressFeatures) {
        this.compressFeatures = compressFeatures;
    }
}
