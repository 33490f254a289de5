/*
 * Writes training instances to one feature file per JCas. startDocument names the file after the
 * last segment of the view's URI and opens a UnifiedEncodedDataWriter for it, endDocument closes
 * that writer, and each write in between forwards to it. Each document therefore needs
 * startDocument, writes and endDocument in that order, and finish does nothing. The compression
 * flag is read only when a delegate is opened.
 */
package com.dorsadex.nlp.uima.api.writer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.cleartk.ml.SequenceDataWriter;
import org.cleartk.util.ViewUriUtil;

public class UnifiedPerDocumentDataWriter implements CompressionSupportWriter, DocumentAwareWriter, DataWriter<String>,
        SequenceDataWriter<String> {

	private final File outputFolder;
	private UnifiedEncodedDataWriter delegateWriter;
	private boolean compressFeatures = false;

	public UnifiedPerDocumentDataWriter(File outputFolder) {
		this.outputFolder = outputFolder;
		if (!outputFolder.exists()) {
			outputFolder.mkdirs();
		}
	}

	@Override
	public void startDocument(JCas jCas) throws CleartkProcessingException {
		try {
			Path featuresFile = outputFolder.toPath().resolve(FeatureFileUtils.createFeatureFileName(getDocumentName(jCas)));
			// Splitting the path into parent and name means a generated name containing folders
			// writes into that nested folder under outputFolder.
			this.delegateWriter = new UnifiedEncodedDataWriter(featuresFile.getParent().toFile(), featuresFile.getFileName().toString(), compressFeatures);
		} catch (Exception e) {
			// Failures in getURI, in building the File (for example from a non-file URI) or in
			// opening the file surface as CleartkProcessingException.
			throw new CleartkProcessingException(e);
		}
	}

	@Override
	public void endDocument(JCas jcas) throws CleartkProcessingException {
		try {
			delegateWriter.finish();
		} catch (Exception e) {
			throw new CleartkProcessingException(e);
		}
	}

	@Override
	public void write(List<Instance<String>> list) throws CleartkProcessingException {
		delegateWriter.write(list);
	}

	@Override
	public void write(Instance<String> instance) throws CleartkProcessingException {
		if (instance instanceof InstanceWithText) {
			// The raw cast selects the InstanceWithText overload below, and both branches end in
			// the delegate's write.
			write((InstanceWithText) instance);
		} else {
			delegateWriter.write(instance);
		}
	}

	@Override
	public void finish() {
	}

	private static String getDocumentName(JCas jCas) throws AnalysisEngineProcessException {
		return new File(ViewUriUtil.getURI(jCas)).getName();
	}

	public void write(InstanceWithText<String> instance) throws CleartkProcessingException {
		delegateWriter.write(instance);
	}

	@Override
	public void setCompression(boolean compressFeatures) {
		this.compressFeatures = compressFeatures;
	}
}
