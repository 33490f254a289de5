/*
 * Writes each instance to its own file in an output directory with Java serialization, and skips
 * any file that already exists. The exists check and the write run inside
 * LockUtils.acquireLockAndExecute keyed by the target file's absolute path. Only the two-argument
 * write can be used; the single-argument one always throws.
 */
package com.dorsadex.nlp.uima.pipeline.parallel;

import com.dorsadex.nlp.uima.util.ExecutionInLockException;
import com.dorsadex.nlp.uima.util.LockUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelInstanceDataWriter<OUTCOME_T> implements DataWriter<OUTCOME_T> {
  private static final Logger logger = LoggerFactory.getLogger(ParallelInstanceDataWriter.class);

  private File outputDirectory;

  /**
   * Creates the output directory, with any parent folders, if it is missing; the mkdirs result is
   * not checked.
   */
  public ParallelInstanceDataWriter(File outputDirectory) {
    this.outputDirectory = outputDirectory;
    if (!this.outputDirectory.exists()) {
      this.outputDirectory.mkdirs();
    }
  }

  @Override
  public void write(Instance<OUTCOME_T> instance) {
    // Callers must name the target file, so the plain DataWriter form is refused.
    throw new UnsupportedOperationException("Use write(isntances, fileName)");
  }

  public void write(Instance<OUTCOME_T> instance, String fileName) throws CleartkProcessingException {
    File outputFile = new File(outputDirectory, fileName);
    try {
      LockUtils.acquireLockAndExecute(outputFile.getAbsolutePath(), () -> {
        // A duplicate file name keeps the first instance written; later ones are only logged at
        // debug level.
        if (!outputFile.exists()) {
          try (ObjectOutputStream out = new ObjectOutputStream(
              new BufferedOutputStream(new FileOutputStream(outputFile)))) {
            out.writeObject(instance);
          } catch (Exception e) {
            throw new ExecutionInLockException(e);
          }
        } else {
          logger.debug("Skip writing {} as file already exists", outputFile.getAbsolutePath());
        }
      });
    } catch (Exception e) {
      // Every failure, including a wrapped serialization error, comes out as a
      // CleartkProcessingException.
      throw new CleartkProcessingException(e);
    }
  }

  @Override
  public void finish() {
    //nothing
  }
}
