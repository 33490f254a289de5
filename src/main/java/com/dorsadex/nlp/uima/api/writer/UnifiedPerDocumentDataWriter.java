/*
 * Writes training instances to one feature file per document by handing them to a fresh
 * UnifiedEncodedDataWriter for each document. startDocument derives the file name from the view's
 * URI and opens the delegate. Every write converts ClearTK instances to the com.dorsadex.mlbridge
 * instance type before forwarding, and endDocument finishes that delegate. For each document,
 * calls must follow the order startDocument, writes, endDocument, since the delegate field is only
 * set in startDocument.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.nlp.uima.util.FeatureConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.cleartk.ml.SequenceDataWriter;
import org.cleartk.util.ViewUriUtil;

public class UnifiedPerDocumentDataWriter implements DocumentAwareWriter, ICompressionSupportWriter, DataWriter<String>, SequenceDataWriter<String> {

    private final File outputFolder;
    private UnifiedEncodedDataWriter delegateWriter;
    /**
     * Read only when startDocument creates a delegate, so setCompression affects only documents
     * started after the call.
     */
    private boolean compressFeatures = false;

    public UnifiedPerDocumentDataWriter(File outputFolder) throws FileNotFoundException {
        this.outputFolder = outputFolder;
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
    }

    @Override
    public void startDocument(JCas view) throws CleartkProcessingException {
        try {
            final Path outputPath = outputFolder.toPath();
            final String fileName = getFileName(view);
            final Path featureFilePath = outputPath.resolve(FeatureFileUtils.createFeatureFileName(fileName));
            // The resolved path is split back into folder and bare file name because the delegate
            // takes them separately. Any previous delegate is replaced here without being
            // finished.
            delegateWriter = new UnifiedEncodedDataWriter(
                    featureFilePath.getParent().toFile(),
                    featureFilePath.getFileName().toString(),
                    compressFeatures
            );
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void endDocument(JCas view) throws CleartkProcessingException {
        try {
            // The delegate is null before the first startDocument, so calling this first fails
            // with a NullPointerException wrapped as a CleartkProcessingException.
            delegateWriter.finish();
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    @Override
    public void write(List<Instance<String>> instances) throws CleartkProcessingException {
        this.delegateWriter.write(instances.stream().map(UnifiedPerDocumentDataWriter::toUnifiedInstance).collect(Collectors.toList()));
    }

    @Override
    public void write(Instance<String> instance) throws CleartkProcessingException {
        // ClearTK instances carry no text; the text-carrying InstanceWithText goes through the
        // overload below.
        delegateWriter.write(toUnifiedInstance(instance));
    }

    /**
     * The unified writer takes SDK features: the ClearTK features are converted by
     * FeatureConverter (non-numeric values are joined to the feature name).
     */
    private static com.dorsadex.mlbridge.instance.Instance<String> toUnifiedInstance(Instance<String> instance) {
        return new com.dorsadex.mlbridge.instance.Instance<>(instance.getOutcome(),
                FeatureConverter.convertCleartkToSdkFeatures(instance.getFeatures()));
    }

    /**
     * Nothing to flush here, because each document's delegate is finished in endDocument.
     */
    @Override
    public void finish() throws CleartkProcessingException {
    }

    public void write(InstanceWithText<String> instanceWithText) throws CleartkProcessingException {
        this.delegateWriter.write(instanceWithText);
    }

    /**
     * Uses only the last path segment of the view URI; for example, a URI ending in /in/report.txt
     * gives report.txt. new File(uri) requires a file: URI.
     */
    private static String getFileName(JCas jCas) throws AnalysisEngineProcessException {
        URI uri = ViewUriUtil.getURI(jCas);
        return new File(uri).getName();
    }

    @Override
    public void setCompression(boolean enabled) {
        compressFeatures = enabled;
    }

}
