/*
 * Serializes single instances with Java object serialization, one file per caller-supplied hash,
 * inside an output directory created on construction. Any existing file for the same hash is
 * deleted first, and any failure in deleting or writing is rethrown as SdkException. The
 * one-argument write is refused, so callers must use the form that takes a hash. finish has
 * nothing to close because try-with-resources closes each stream.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.io.FileUtils;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelInstanceDataWriter implements DataWriter<String> {
	private static final Logger logger = LoggerFactory.getLogger(ParallelInstanceDataWriter.class);
	private File outputDirectory;

	public ParallelInstanceDataWriter(File outputDirectory) {
		this.outputDirectory = outputDirectory;
		if (!outputDirectory.exists()) {
			outputDirectory.mkdirs();
		}
	}

	public void write(Instance<String> instance, String hash) {
		File file = new File(outputDirectory, hash);
		deleteIfExists(file);
		try (ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			os.writeObject(instance);
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	@Override
	public void write(Instance<String> instance) {
		throw new UnsupportedOperationException("Use write(isntances, fileName)");
	}

	@Override
	public void finish() {
	}

	private static void deleteIfExists(File file) {
		try {
			if (file.exists()) {
				// forceDelete also removes a directory of that name, with its contents.
				FileUtils.forceDelete(file);
			}
		} catch (IOException e) {
			logger.warn("Couldn't delete file {}", file.getAbsolutePath());
			throw new SdkException(e);
		}
	}
}
