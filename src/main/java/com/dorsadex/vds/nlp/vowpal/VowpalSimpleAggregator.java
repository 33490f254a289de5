/*
 * Merges per-document feature files into one training file, dropping lines that VowpalUtils marks
 * as skipped for training, then copies two model files beside it. The output folder is created if
 * absent, and the compress flag decides how the writer is built. The model files come from the
 * .model folder next to the first input file.
 */
package com.dorsadex.vds.nlp.vowpal;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.vowpal.VowpalUtils;
import com.dorsadex.vds.nlp.aggregator.UnifiedFeatureFilesAggregator;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class VowpalSimpleAggregator extends UnifiedFeatureFilesAggregator {
	private boolean compressFeatures;

	private final static List<String> modelFilesToCopy = Arrays.asList("encoders.ser", "outcome-lookup.txt");

	public void setCompressFeatures(boolean compressFeatures) {
		this.compressFeatures = compressFeatures;
	}

	@Override
	protected void aggregateToOneFeatureFile(Collection<File> fileFeatures) {
		try {
			Files.createDirectories(outputFeatureFileFolder.toPath());
		} catch (IOException e) {
			throw new SdkException(e);
		}
		final Path path = outputFeatureFileFolder.toPath().resolve(getTrainingFilename());
		try (Writer writer = FeatureFileUtils.createWriter(path, compressFeatures)) {
			for (File file : fileFeatures) {
				try (BufferedReader reader = FeatureFileUtils.createReader(file.toPath())) {
					reader.lines()
							.filter(s -> !VowpalUtils.isSkipForTrain(s))
							.forEach(s -> {
								try {
									writer.write(s);
									writer.write(System.lineSeparator());
								} catch (IOException e) {
									throw new SdkException(e);
								}
							});
				}
			}
		} catch (Exception e) {
			throw new SdkException(e);
		}

		// copy model dictionaries
		final Path modelFolder = fileFeatures.iterator().next().toPath().resolveSibling(".model");
		for (String modelFile : modelFilesToCopy) {
			try {
				Files.copy(modelFolder.resolve(modelFile), outputFeatureFileFolder.toPath().resolve(modelFile), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new SdkException(e);
			}
		}

	}

	protected String getTrainingFilename() {
		return "training-data.vw";
	}

}
