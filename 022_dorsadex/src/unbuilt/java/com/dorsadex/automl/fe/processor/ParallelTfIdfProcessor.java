/*
 * Turns each document into one ClearTK training instance of TF-IDF features and writes it to its
 * own file under the model's "instances" folder. initialize builds the writer by reflection from
 * the builder's writer class. The base class then extracts features with the extractors that
 * initExtractors registers: a document-frequency and a term-frequency extractor that share one
 * counts extractor. process puts the document into read-only mode with gold elements shown, writes
 * the instance, and then restores the mode it had before. The document's first gold label, if it
 * has one, becomes the instance outcome.
 */
package com.dorsadex.automl.fe.processor;

import com.dorsadex.automl.fe.annotator.BaseClassificationFeatureExtractionProcessor;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.api.writer.ParallelInstanceDataWriter;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.CountContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.tfidf.TfidfExtractor;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor that extracts TF-IDF features from a document and save them into internal storage
 */
public class ParallelTfIdfProcessor extends BaseClassificationFeatureExtractionProcessor {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	protected static final String INSTANCES_FOLDER_NAME = "instances";
	/**
	 * Appended to the document id, so a document with id "doc1" is written as "doc1.instances".
	 */
	protected static final String INSTANCES_FILE_SUFFIX = ".instances";

	/**
	 * Serialized counts extractor from the model params; a null, empty or whitespace-only value
	 * selects the default token extractor.
	 */
	private String countsExtractorJson;
	/**
	 * Only takes effect when the writer implements CompressionSupportWriter.
	 */
	private boolean compressFeatures;

	/**
	 * Built once in initialize and then reused by writeInstance for every document.
	 */
	private ParallelInstanceDataWriter writer;
	/**
	 * Must declare a constructor that takes a single File, because the writer is created through
	 * exactly that constructor.
	 */
	private Class<? extends ParallelInstanceDataWriter> writerClass;

	//Builder is used to inject model params
	public ParallelTfIdfProcessor(Builder builder) {
		super(builder);
		this.compressFeatures = builder.compressFeatures;
		this.countsExtractorJson = builder.countsExtractorJson;
		writerClass = builder.writerClass;
	}

	@Override
	@OnInit
	public void initialize() {
		super.initialize();
		try {
			// A failure here is only logged, so writer stays unassigned and initialize still
			// returns normally.
			writer = writerClass.getDeclaredConstructor(File.class).newInstance(Paths.get(languageModelFolder, INSTANCES_FOLDER_NAME).toFile());
		} catch (Exception e) {
			logger.error("Can not initialize data writer", e);
		}

		// instanceof is false for null, so the compression setting is skipped when construction
		// failed.
		if (writer instanceof CompressionSupportWriter) {
			((CompressionSupportWriter) writer).setCompression(compressFeatures);
		}
	}

	@Override
	public void process(Document document) {
		try {
			final AutoMLDocument autoMlDocument = (AutoMLDocument) document;

			// The caller's mode is saved here so that it can be restored once the instance is
			// written.
			final DocumentMode oldMode = autoMlDocument.getMode();
			// Shows gold elements while features are extracted, which the GoldLabel lookup in
			// writeInstance relies on.
			autoMlDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(true));

			// writeInstance runs between the base class's start and end hooks.
			startDocumentProcessing(autoMlDocument);
			writeInstance(autoMlDocument);
			endDocumentProcessing(autoMlDocument);

			// Reached only on success; if an exception is thrown, the document keeps the read-only
			// mode.
			autoMlDocument.setMode(oldMode);
		} catch (Exception e) {
			// Also wraps the ClassCastException that a document which is not an AutoMLDocument
			// causes.
			throw new SdkException(e);
		}
	}

	@Override
	protected void initExtractors() {
		try {
			FeatureExtractor<Content> countsExtractor;
			// Both branches produce the one counts extractor that the two TF-IDF extractors share.
			if (StringUtils.isNotBlank(countsExtractorJson)) {
				countsExtractor = JsonSerializationUtil.readObjectFromString(countsExtractorJson);
			} else {
				// Default implementation for the absent params
				countsExtractor = createDefaultExtractor();
			}

			//Add two extractors based on the previous extractor
			extractors.addAll(createTfidfExtractors(countsExtractor));
		} catch (IOException e) {
			// Only IOException is wrapped here; any other exception propagates unchanged.
			throw new SdkException("Can not initialize feature extractors", e);
		}
	}

	private void writeInstance(AutoMLDocument document) {
		try {
			final List<Feature> features = extractFeatures(document);

			final String instanceFileName = document.getId() + INSTANCES_FILE_SUFFIX;
			// Only the first GoldLabel found becomes the outcome, so extra gold labels are
			// ignored; a document without one yields an unlabelled instance.
			final Instance<String> instance = document.findAll(GoldLabel.class).stream()
					.findFirst()
					.map(goldLabel -> new Instance<>(goldLabel.getName(), features))
					.orElseGet(() -> new Instance<>(features));
			writer.write(instance, instanceFileName);
			// finish is called after every single write, so each document's file is completed on
			// its own.
			writer.finish();
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	/**
	 * Counts lower-cased word shapes of the tokens covered by each Token context.
	 */
	private static FeatureExtractor<Content> createDefaultExtractor() {
		return new CountContextFeatureExtractor.Builder<>()
				.contextClass(Token.class)
				.featureExtractor(new LowerCaseWordshapeFE())
				.addContext(new Context.Builder()
						.operation(Operations.covered(Token.class))
						.build())
				.build();
	}

	/**
	 * Builds the writer through the same reflective construction that initialize uses.
	 */
	private void initWriter() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		writer = writerClass.getDeclaredConstructor(File.class)
				.newInstance(Paths.get(languageModelFolder, INSTANCES_FOLDER_NAME).toFile());
	}

	private static List<FeatureExtractor> createTfidfExtractors(FeatureExtractor<Content> countsExtractor) {
		// The name strings "df" and "tf" tell apart two extractors that read the same counts.
		TfidfExtractor documentFrequencyExtractor = new TfidfExtractor("df", countsExtractor, TfidfExtractor.FrequencyType.DOCUMENT);
		TfidfExtractor tokenFrequencyExtractor = new TfidfExtractor("tf", countsExtractor, TfidfExtractor.FrequencyType.TOKEN);

		// Returns a fixed-size list with the document-frequency extractor first.
		return Arrays.asList(documentFrequencyExtractor, tokenFrequencyExtractor);
	}

	public static class Builder extends BaseClassificationFeatureExtractionProcessor.Builder<ParallelTfIdfProcessor, Builder> {

		/**
		 * Stays false unless a non-null value is passed in.
		 */
		private boolean compressFeatures = false;
		private String countsExtractorJson;
		private Class<? extends ParallelInstanceDataWriter> writerClass;

		public Builder compressFeatures(Boolean compressFeatures) {
			// A null argument leaves the current value unchanged; countsExtractorJson behaves the
			// same way.
			if (compressFeatures != null) {
				this.compressFeatures = compressFeatures;
			}
			return this;
		}

		public Builder countsExtractorJson(String countsExtractorJson) {
			if (countsExtractorJson != null) {
				this.countsExtractorJson = countsExtractorJson;
			}
			return this;
		}

		public Builder writerClass(Class<? extends ParallelInstanceDataWriter> writerClass) {
			// A null class is accepted here, and nothing checks it until initialize.
			this.writerClass = writerClass;
			return this;
		}

		@Override
		public ParallelTfIdfProcessor build() {
			return new ParallelTfIdfProcessor(this);
		}
	}
}
