/*
 * Helpers for feature files: they add and strip a .fe extension, open UTF-8 writers and readers
 * that may go through GZIP with a .gz suffix, and format numeric feature values. Writer and reader
 * agree on one layout: a compressed file sits beside the plain path with .gz appended, and the
 * reader tries the plain path before the compressed one. Value formatting and truncation share the
 * same seven-digit precision, so their outputs line up.
 */
package com.dorsadex.nlp.uima.api.writer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureFileUtils {

  public static final String GZIP_SUFFIX = ".gz";

  private static final Logger logger = LoggerFactory.getLogger(FeatureFileUtils.class);

  private static final String FEATURE_FILE_EXTENSION = "fe";

  private static final int MAX_FRACTIONAL_DIGITS = 7;
  /**
   * This evaluates to "%.7f"; changing MAX_FRACTIONAL_DIGITS changes both this format and the
   * scale used by getTruncatedValue.
   */
  private static final String FEATURE_VALUE_FORMAT = "%." + MAX_FRACTIONAL_DIGITS + "f";

  public static String createFeatureFileName(String rawFileName) {
    // Null stays null; otherwise the extension is appended rather than substituted, so "doc.txt"
    // becomes "doc.txt.fe".
    return rawFileName == null ? null : rawFileName + "." + FEATURE_FILE_EXTENSION;
  }

  public static String restoreOriginalFileName(String featureFileName) {
    // Only a final .fe extension is stripped: "doc.txt.fe" gives "doc.txt", while "doc.txt.fe.gz"
    // and "doc.txt" are returned unchanged.
    if (FilenameUtils.isExtension(featureFileName, FEATURE_FILE_EXTENSION)) {
      return FilenameUtils.removeExtension(featureFileName);
    }
    return featureFileName;
  }

  public static Writer createWriter(Path outputFile, boolean compress) throws IOException {
    return createWriter(outputFile, compress, false);
  }

  public static Writer createWriter(Path outputFile, boolean compress, boolean append)
      throws IOException {
    // The existence check and delete target outputFile itself; with compression on, output goes to
    // a sibling path with .gz appended.
    if (Files.exists(outputFile)) {
      logger
          .info("Delete previous (possible incomplete/broken) feature file {} before writing features",
              outputFile.toString());
      Files.delete(outputFile);
    }
    // The append flag reaches only the compressed branch; the plain branch uses the
    // Files.newBufferedWriter defaults, which create the file or truncate it.
    return compress ? new OutputStreamWriter(
        new GZIPOutputStream(new FileOutputStream(outputFile.toString() + GZIP_SUFFIX, append)),
        StandardCharsets.UTF_8)
        : Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8);
  }

  /**
   * Creates reader for uncompressed or GZIP'ed feature file.
   *
   * @param outputFile - by default uncompressed feature file. If not found, looks for a compressed
   *                   feature file - i.e. features.fe.gz instead of features.fe.
   * @return reader for the found file
   * @throws FileNotFoundException if neither file exists
   * @throws IOException
   */
  public static BufferedReader createReader(Path outputFile)
      throws FileNotFoundException, IOException {
    Path readerFile = resolveExisting(outputFile);
    // Compression is judged from the resolved path's suffix, so a path that already ends in .gz is
    // also read as GZIP.
    boolean compressed = readerFile.toString().endsWith(GZIP_SUFFIX);
    return compressed
        ? new BufferedReader(
        new InputStreamReader(new GZIPInputStream(Files.newInputStream(readerFile)), StandardCharsets.UTF_8))
        : Files.newBufferedReader(readerFile, StandardCharsets.UTF_8);
  }

  private static Path resolveExisting(Path file) throws FileNotFoundException {
    if (Files.exists(file)) {
      return file;
    }
    // E.g. "features.fe" falls back to "features.fe.gz" in the same directory.
    Path compressedFile = file.resolveSibling(file.getFileName().toString() + GZIP_SUFFIX);
    if (Files.exists(compressedFile)) {
      return compressedFile;
    } else {
      throw new FileNotFoundException(
          "File not found: neither '" + file.toString() + "' nor '" + compressedFile.toString()
              + "'");
    }
  }

  public static String formatValue(Number value) {
    // Values longer than nine characters are reformatted to seven decimals: 0.123456789 becomes
    // "0.1234568", 12345678901L becomes "12345678901.0000000", and 1.5 stays "1.5". String.format
    // uses the root locale, so the decimal separator is always a dot.
    return isTruncateRequired(value) ? formatDouble(value.doubleValue()) : value.toString();
  }

  private static String formatDouble(double value) {
    return String.format(Locale.ROOT, FEATURE_VALUE_FORMAT, value);
  }

  public static BigDecimal getTruncatedValue(Double inputValue) {
    // new BigDecimal(double) takes the exact binary value of the double before rounding half up to
    // seven places; e.g. 0.123456789 gives 0.1234568.
    return new BigDecimal(inputValue).setScale(MAX_FRACTIONAL_DIGITS, BigDecimal.ROUND_HALF_UP);
  }

  public static boolean isTruncateRequired(Number value) {
    // Counts every character of toString, including sign, dot and exponent: 1.23456789 has ten
    // characters and needs truncation, while 1.5 does not.
    return value.toString().length() > 9 ? true : false;
  }

}
