/*
 * Base for processors that score feature instances with a classifier built by a subclass.
 * initialize resolves the model file, unpacks it under a file lock from a sibling model.jar if it
 * is missing, and then calls createClassifier. process treats the document id as the path of a
 * feature file. It parses each non-blank line as a JSON instance and adds a ModelResult with class
 * scores and a GoldOutcome with the expected label for the same span, with the read wrapped in the
 * default retry template. destroy closes the classifier if it is Closeable.
 */
package com.dorsadex.nlp.uima.api.annotator;

import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.document.result.GoldOutcome;
import com.dorsadex.document.result.ModelResult;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.util.ExecutionInLockException;
import com.dorsadex.nlp.uima.util.LockUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseClassifyProcessor implements AutoMLProcessor {
	private static final Logger logger = LoggerFactory.getLogger(BaseClassifyProcessor.class);

	private static final Pattern MULTIPLE_SPACES_PATTERN = Pattern.compile("\\s+");

	/**
	 * When true, scores pass through the logistic sigmoid in normalizeIfItNeeded.
	 */
	protected boolean normalizeScore = false;

	protected Classifier<String> classifier;

	/**
	 * Used as the path of the model file itself; its file name is the jar entry that unpackModel
	 * looks for. It must be set before initialize.
	 */
	protected String modelFileFolder;

	private File modelFile;

	@OnInit
	public void initialize() {
		modelFile = new File(modelFileFolder);
		// Extraction must finish before createClassifier, which reads modelFile.
		checkAndExtractModel();
		classifier = createClassifier(modelFile);
	}

	@Override
	public void process(Document document) {
		Path path = Paths.get(document.getId());
		// Each attempt reopens the file and rereads it from the first line.
		RetryUtils.getDefaultRetryTemplate().execute(retryContext -> {
			try (BufferedReader reader = FeatureFileUtils.createReader(path)) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (StringUtils.isNotBlank(line)) {
						createOutcomes(document, line);
					}
				}
			} catch (Exception e) {
				// Wraps every failure as an unchecked SdkException, since the lambda cannot throw
				// checked exceptions.
				throw new SdkException(e);
			}
			return true;
		});
	}

	@OnDestroy
	public void destroy() {
		if (classifier instanceof Closeable) {
			try {
				((Closeable) classifier).close();
			} catch (IOException e) {
				logger.error("Error during closing classifier", e);
			}
		}
	}

	protected void createOutcomes(Document document, String line) {
		final UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
		ArrayList<String> classes = new ArrayList<>();
		ArrayList<Double> scores = new ArrayList<>();
		// classes and scores are filled in step, so index i of each refers to the same class, in
		// the map's iteration order.
		classifier.score(new ArrayList<>(instance.getFeatures())).forEach((key, score) -> {
			classes.add(key);
			scores.add(normalizeIfItNeeded(score));
		});
		// Runs of whitespace collapse to one space; a blank or null text is returned unchanged.
		// Both results share this value and span.
		String value = normalizeToken(instance.getText());
		document.add(
				ModelResult.descriptor()
						.setClasses(classes)
						.setScores(scores)
						.setValue(value)
						.setBegin(instance.begin)
						.setEnd(instance.end));
		document.add(
				GoldOutcome.descriptor()
						.setName(instance.getOutcome())
						.setValue(value)
						.setBegin(instance.begin)
						.setEnd(instance.end));
	}

	protected abstract Classifier<String> createClassifier(File modelFile);

	protected void checkAndExtractModel() {
		try {
			// Locks on the absolute path and checks existence inside the lock, so a second
			// initializer finds the file already unpacked.
			LockUtils.acquireLockAndExecute(modelFile.getAbsolutePath(), () -> {
				if (!modelFile.exists()) {
					try {
						unpackModel();
					} catch (Exception e) {
						// Carries the checked exception out of the lambda; the outer catch turns
						// any failure into an SdkException.
						throw new ExecutionInLockException(e);
					}
				}
			});
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	protected void unpackModel() throws IOException {
		String modelName = modelFile.getName();
		// model.jar must sit in the same directory as the model file.
		File modelJar = new File(modelFile.getParentFile(), "model.jar");
		if (modelJar.exists()) {
			try (InputStream fis = new FileInputStream(modelJar);
			     InputStream bis = new BufferedInputStream(fis);
			     JarInputStream jarInputStream = new JarInputStream(bis);) {
				JarEntry entry = null;
				// An entry name includes its directory path, so only an entry at the jar root can
				// equal the model name; if none does, the loop ends with entry null.
				while ((entry = jarInputStream.getNextJarEntry()) != null) {
					if (entry.getName().equals(modelName)) {
						//found file, copy it
						break;
					}
				}
				if (entry != null) {
					// After getNextJarEntry, reading the jar stream yields only that entry's
					// bytes. Closing the DataInputStream also closes the jar stream.
					try (DataInputStream in = new DataInputStream(jarInputStream);
					     OutputStream out = new FileOutputStream(modelFile);
					) {
						int readedBytes;
						byte[] buffer = new byte[1024];
						// Copies in 1 KiB chunks until read returns -1 at the entry's end.
						while ((readedBytes = in.read(buffer)) > 0) {
							out.write(buffer, 0, readedBytes);
						}
					}
				} else {
					throw new IllegalArgumentException("File " + modelName + "was not found in " + modelJar.getAbsolutePath());
				}

			}
		} else {
			// Reached when neither the model file nor model.jar exists.
			throw new IllegalArgumentException("Model file was not found: " + modelFile.getAbsolutePath() + " or " + modelJar.getAbsolutePath());
		}
	}

	protected String normalizeToken(String token) {
		return StringUtils.isBlank(token) ? token :
				MULTIPLE_SPACES_PATTERN.matcher(token).replaceAll(" ");
	}

	/**
	 * Example: 0 maps to 0.5 and 2 to about 0.881; large negative scores approach 0.
	 */
	protected Double normalizeIfItNeeded(double score) {
		// logistic sigmoid
		return normalizeScore ? 1.0 / (1.0 + Math.exp(-score)) : score;
	}
}
