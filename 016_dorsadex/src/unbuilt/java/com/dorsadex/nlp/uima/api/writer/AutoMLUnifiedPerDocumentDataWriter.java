/*
 * Writes training instances to one feature file per Document by handing them to a fresh
 * UnifiedEncodedDataWriter that startDocument creates and endDocument closes. The delegate field
 * is the shared state: every write forwards to whatever delegate the last startDocument built, so
 * each document needs startDocument, then writes, then endDocument, and a write before the first
 * startDocument finds the field null. finish does nothing because each file is already closed at
 * endDocument. The compression flag is read only when a delegate is created, so setCompression
 * affects later documents, not the open one.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.cleartk.ml.SequenceDataWriter;

public class AutoMLUnifiedPerDocumentDataWriter implements AutoMLDocumentAwareWriter, CompressionSupportWriter, 
		DataWriter<String>, SequenceDataWriter<String> {

	private final File outputFolder;
	private UnifiedEncodedDataWriter delegateWriter;
	private boolean compressFeatures = false;

	public AutoMLUnifiedPerDocumentDataWriter(File outputFolder) {
		this.outputFolder = outputFolder;
		if (!outputFolder.exists()) {
			outputFolder.mkdirs();
		}
	}

	@Override
	public void startDocument(Document document) throws CleartkProcessingException {
		try {
			// Any failure while creating the delegate, IOException included, is rethrown as
			// CleartkProcessingException.
			delegateWriter = createDelegateWriter(document);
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
			writeText((InstanceWithText) instance);
		} else {
			delegateWriter.write(instance);
		}
	}

	@Override
	public void endDocument(Document jCas) throws CleartkProcessingException {
		try {
			delegateWriter.finish();
		} catch (Exception e) {
			throw new CleartkProcessingException(e);
		}
	}

	@Override
	public void finish() {
	}

	@Override
	public void setCompression(boolean compressFeatures) {
		this.compressFeatures = compressFeatures;
	}
	
	protected UnifiedEncodedDataWriter createDelegateWriter(Document document) throws IOException {
		// The name is built from the last segment of the document id, e.g. id a/b/report.txt gives
		// report.txt. Splitting the resolved path into parent and file name means a generated name
		// that contains folders writes into that nested folder.
		Path featuresFile = outputFolder.toPath().resolve(FeatureFileUtils.createFeatureFileName(getDocumentName(document)));
		return new UnifiedEncodedDataWriter(featuresFile.getParent().toFile(), featuresFile.getFileName().toString(), compressFeatures);
	}

	private void writeText(InstanceWithText<String> instance) throws CleartkProcessingException {
		delegateWriter.write(instance);
	}

	private static String getDocumentName(Document document) {
		return new File(document.getId()).getName();
	}
}
