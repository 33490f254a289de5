/*
 * Streams instances lazily from every file in a directory as one sequence, each file read through
 * InstanceStream.loadFromURI. The stream holds only the directory, and each iterator() call builds
 * a new MultiFileInstanceIterator. That iterator opens a DirectoryStream, reads from the current
 * file, moves to the next file as soon as the current one runs out, and closes the directory
 * stream once hasNext finds nothing left.
 */
package com.dorsadex.nlp.uima.pipeline.parallel;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

import org.cleartk.ml.Instance;
import org.cleartk.ml.feature.transform.InstanceStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiFileInstanceStream<OUTCOME_T> implements Iterable<Instance<OUTCOME_T>> {

  private static final Logger logger = LoggerFactory.getLogger(MultiFileInstanceStream.class);

  private File instancesDir;

  private MultiFileInstanceStream(File instancesDir) {
    this.instancesDir = instancesDir;
  }

  public static <OUTCOME_T> Iterable<Instance<OUTCOME_T>> loadFromDirectory(File directory) {
    return new MultiFileInstanceStream<>(directory);
  }

  @Override
  public Iterator<Instance<OUTCOME_T>> iterator() {
    try {
      return new MultiFileInstanceIterator<>(instancesDir);
    } catch (IOException e) {
      // Iterable.iterator cannot throw a checked IOException, so a failure opening the directory
      // surfaces as an unchecked SdkException.
      throw new SdkException(e);
    }
  }

  public static class MultiFileInstanceIterator<OUTCOME_T> implements Iterator<Instance<OUTCOME_T>> {
    private DirectoryStream<Path> fileStream;
    private Iterator<Path> fileIterator;
    private Iterator<Instance<OUTCOME_T>> currentFile;

    public MultiFileInstanceIterator(File directory) throws IOException {
      fileStream = Files.newDirectoryStream(directory.toPath());
      fileIterator = fileStream.iterator();
      if (fileIterator.hasNext()) {
        loadNextFile();
      } else {
        // An empty directory gives an empty current iterator, so hasNext is false at once.
        currentFile = Collections.emptyIterator();
      }
    }

    @Override
    public boolean hasNext() {
      // Example: files a with two instances and b with one; next gives a1, then a2 and loads b,
      // then b1; hasNext is then false on both counts and the directory stream is closed.
      boolean hasNext = fileIterator.hasNext() || currentFile.hasNext();
      if (!hasNext) {
        closeFileStream();
      }
      return hasNext;
    }

    @Override
    public Instance<OUTCOME_T> next() {
      Instance<OUTCOME_T> next = currentFile.next();
      // The next file is loaded as soon as the current one runs out, so hasNext can rely on
      // currentFile for the rest of that file.
      if (!currentFile.hasNext() && fileIterator.hasNext()) {
        loadNextFile();
      }
      return next;
    }

    private void loadNextFile() {
      currentFile = InstanceStream.<OUTCOME_T>loadFromURI(fileIterator.next().toUri()).iterator();
    }

    private void closeFileStream() {
      try {
        fileStream.close();
      } catch (IOException e) {
        logger.warn("Errro closing directory stream", e);
      }
    }
  }
}
