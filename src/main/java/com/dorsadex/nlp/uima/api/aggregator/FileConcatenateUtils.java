/*
 * Copies the given files back to back into one result file, in the collection's iteration order,
 * using file-channel transfers. The result file is created or truncated first. Any failure is
 * logged and rethrown as SdkException.
 */
package com.dorsadex.nlp.uima.api.aggregator;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConcatenateUtils {

  private static final Logger logger = LoggerFactory.getLogger(FileConcatenateUtils.class);

  private FileConcatenateUtils() {
  }

  public static void concatenate(Collection<File> files, File resultFile) {
    try (FileOutputStream fos = new FileOutputStream(resultFile);
      FileChannel out = fos.getChannel()) {
      // Each file starts where the previous one ended; with sizes 10 and 4, the second starts at
      // 10 and the final position is 14.
      long position = 0;
      for (File file : files) {
        position = FileConcatenateUtils.transferFile(out, file, position);
      }
    } catch (Exception e) {
      logger.error("Error during file concatenation", e);
      throw new SdkException(e);
    }
  }

  private static long transferFile(FileChannel out, File file, long position) {
    try (FileInputStream fis = new FileInputStream(file);
      FileChannel in = fis.getChannel()) {

      out.transferFrom(in, position, in.size());
      // Returns the offset at which the next file should begin.
      return position + in.size();
    } catch (Exception e) {
      logger.error("Error during file concatenation", e);
      throw new SdkException(e);
    }
  }
}
