/*
 * Finds the file path behind an input stream by reflection. It unwraps an ObjectInputStream's
 * internal bin field, then follows each wrapper's in field until a FileInputStream gives up its
 * path field.
 */
package com.dorsadex.nlp.uima.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamUtils {

  private static Logger logger = LoggerFactory.getLogger(StreamUtils.class);

  public static String extractFilePathFromStream(InputStream is) throws IllegalAccessException {
    InputStream actualStream = is;

    try {
      if (is instanceof ObjectInputStream) {
        actualStream = (InputStream) FieldUtils.readField(is, "bin", true);
      }
    } catch (Exception ex) {
      // A failed unwrap is only logged, and the walk starts from the stream as given.
      logger.warn("Failed to read bin field from OIS", ex);
    }

    while (actualStream != null) {
      if (actualStream instanceof FileInputStream) {
        return (String) FieldUtils.readField(actualStream, "path", true);
      }
      // Returns null when a stream class has no in field, so a stream chain that does not end in a
      // file yields no path.
      if (FieldUtils.getField(actualStream.getClass(), "in", true) == null) {
        return null;
      }
      actualStream = (InputStream) FieldUtils.readField(actualStream, "in", true);
    }

    return null;
  }
}
