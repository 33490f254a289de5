/*
 * Names, opens and formats feature files. A feature file takes the source name plus a ".fe"
 * extension, and restoreOriginalFileName strips that extension again. Writers can gzip their
 * output under an added ".gz" suffix. createReader accepts either the plain path or its ".gz"
 * sibling and decompresses only the latter. Numbers whose text form is longer than nine characters
 * are written with seven fractional digits.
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
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FeatureFileUtils {
    private FeatureFileUtils() {}

    public static final String GZIP_SUFFIX = ".gz";
    private static final Logger logger = LoggerFactory.getLogger(FeatureFileUtils.class);

    private static final String FEATURE_FILE_EXTENSION = "fe";

    //max number of fractional digits
    private static final int MAX_FRACTIONAL_DIGITS = 7;
    private static final String FEATURE_VALUE_FORMAT = "%." + MAX_FRACTIONAL_DIGITS + "f";

    /**
     * A null name gives null; "a.txt" gives "a.txt.fe".
     */
    public static String createFeatureFileName(String inputFileName){
        if(inputFileName == null){
            return null;
        }
        return inputFileName + "." + FEATURE_FILE_EXTENSION;
    }

    /**
     * Only a final extension of exactly "fe" is removed: "a.txt.fe" gives "a.txt", and "a.txt"
     * comes back unchanged.
     */
    public static String restoreOriginalFileName(String featureFileName){
        if (FilenameUtils.isExtension(featureFileName, FEATURE_FILE_EXTENSION)) {
            return FilenameUtils.removeExtension(featureFileName);
        }
        return featureFileName;
    }


    public static Writer createWriter(Path path, boolean compress) throws IOException {
        return createWriter(path, compress, false);
    }

    /**
     * An existing file at the path is deleted first so old content cannot mix with new. With
     * compress, bytes go through GZIP to path plus ".gz" and append is honoured. Without it, the
     * default options create or truncate the path and append is not used.
     */
    public static Writer createWriter(Path path, boolean compress, boolean append) throws IOException {
        if(path.toFile().exists()) {
            logger.info("Delete previous (possible incomplete/broken) feature file {} before writing features", path);
            Files.delete(path);
        }
        if(compress){
            return new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(path.toString() + GZIP_SUFFIX, append)), StandardCharsets.UTF_8);
        } else {
            return Files.newBufferedWriter(path, StandardCharsets.UTF_8);
        }
    }

    /**
     * The choice between a gzip and a plain reader rests only on the suffix of the path that
     * resolveExistingPath found.
     */
    public static BufferedReader createReader(Path path) throws IOException {
        Path existingPath = resolveExistingPath(path);
        if(existingPath.toString().endsWith(GZIP_SUFFIX)){
            return new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(existingPath)), StandardCharsets.UTF_8));
        } else {
            return Files.newBufferedReader(existingPath, StandardCharsets.UTF_8);
        }
    }

    /**
     * The plain path wins when both exist; otherwise "x.fe" falls back to "x.fe.gz", and the
     * exception names both candidates.
     */
    private static Path resolveExistingPath(Path path) throws FileNotFoundException {
        if(path.toFile().exists()) {
            return path;
        }
        Path alternative = path.resolveSibling(path.getFileName().toString() + GZIP_SUFFIX);
        if(alternative.toFile().exists()) {
            return alternative;
        }
        throw new FileNotFoundException("File not found: neither '" + path.toString() + "' nor '" + alternative.toString() + "'");
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator. Example: 0.123456789 is 11 characters, so
     * it becomes "0.1234568". 0.5 stays "0.5". The length count includes the sign and any
     * exponent, so -0.1234567 (10 chars) is formatted, and 1234567890 becomes
     * "1234567890.0000000".
     */
    public static String formatValue(Number value) {
        if (isTruncateRequired(value)) {
            return String.format(Locale.ROOT, FEATURE_VALUE_FORMAT, value.doubleValue());
        }
        return value.toString();
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before half-up rounding to seven places,
     * e.g. 0.123456789 gives 0.1234568.
     */
    public static BigDecimal getTruncatedValue(Double value) {
        return (new BigDecimal(value.doubleValue())).setScale(MAX_FRACTIONAL_DIGITS, RoundingMode.HALF_UP);
    }

    //truncate number if its text form is longer than 9 characters
    public static boolean isTruncateRequired(Number value) {
        //9 is total max number of characters:
        // one character is first non zero number in front of the dot
        // another character reserved for the dot
        // last 7 characters for decimal fraction
        return (MAX_FRACTIONAL_DIGITS + 2) < value.toString().length();
    }
}
