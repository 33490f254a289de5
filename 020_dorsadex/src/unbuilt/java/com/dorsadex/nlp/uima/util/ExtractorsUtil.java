/*
 * Writes and reads lists of feature extractors and annotators as JSON files with fixed names
 * inside a folder, through JsonSerializationUtil. Loaded lists are filtered down to the expected
 * type, and any other element is logged and dropped. deserializeObjects also accepts an older
 * parameters.json layout. getExtractorsFilePath finds an extractors file by scanning a folder
 * tree, with a fallback folder built from the model name. The remaining methods are small,
 * stateless string checks.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractorsUtil {

    private ExtractorsUtil() {
    }

    private static final Logger logger = LoggerFactory.getLogger(ExtractorsUtil.class);
    /**
     * The write and read methods must agree on these names, and getExtractorsFilePath searches for
     * the extractors name as a file-name suffix.
     */
    public static final String FEATURE_EXTRACTORS_FILE_NAME = "extractors.json";
    public static final String ANNOTATORS_FILE_NAME = "annotators.json";

    public static void serializeFeatureExtractors(File destinationFolder, Object extractors) throws IOException {
        // If the destination path contains the literal text ${, the method returns without writing
        // anything and without raising an error.
        if (destinationFolder.getAbsolutePath().contains("${")) {
            return;
        }

        File serializedFile = new File(destinationFolder, FEATURE_EXTRACTORS_FILE_NAME);
        JsonSerializationUtil.writeObject(serializedFile, extractors);
    }

    public static void serializeAnnotators(File destinationFolder, List annotators) throws IOException {
        if (destinationFolder.getAbsolutePath().contains("${")) {
            return;
        }

        File serializedFile = new File(destinationFolder, ANNOTATORS_FILE_NAME);
        JsonSerializationUtil.writeObject(serializedFile, annotators);
    }

    public static List<Object> deserializeFeatureExtractors(File sourceFolder) throws IOException {
        File serializedFile = new File(sourceFolder, FEATURE_EXTRACTORS_FILE_NAME);
        // The file must hold a JSON array, since the result is cast to List. Elements that fail
        // isFeatureExtractor are dropped, so the result can be shorter than the file's list.
        List<Object> extractors = (List) JsonSerializationUtil.readObject(serializedFile);
        return extractors.stream().filter(ExtractorsUtil::isFeatureExtractor).collect(Collectors.toList());
    }

    public static List<Annotator> deserializeAnnotators(File sourceFolder) throws IOException {
        File serializedFile = new File(sourceFolder, ANNOTATORS_FILE_NAME);
        List<Object> extractors = (List) JsonSerializationUtil.readObject(serializedFile);
        // The raw cast to List<Annotator> holds because the filter keeps only Annotator instances;
        // every other element is logged and dropped.
        return (List) extractors.stream().filter(ExtractorsUtil::isAnnotator).collect(Collectors.toList());
    }


    private static boolean isFeatureExtractor(Object extractor) {
        // A null element fails instanceof, so it is logged with the class name "null" and filtered
        // out.
        boolean result = extractor instanceof FeatureExtractor;

        if (!result) {
            logger.error("Can not deserialize feature extractor {}. Object {} is not instance of FeatureExtractor",
                    extractor, getObjectClassName(extractor));
        }

        return result;
    }

    public static boolean isAnnotator(Object annotator) {
        boolean result = annotator instanceof Annotator;

        if (!result) {
            logger.error("Can not deserialize annotator {}. Object {} is not instance of Annotator",
                    annotator, getObjectClassName(annotator));
        }

        return result;
    }

    public static List<Object> deserializeObjects(File sourceFolder) throws IOException {
        File extractorsSerializedFile = new File(sourceFolder, FEATURE_EXTRACTORS_FILE_NAME);

        // When both files exist, extractors.json wins, and its content is returned without type
        // filtering.
        if (extractorsSerializedFile.exists()) {
            return (List) JsonSerializationUtil.readObject(extractorsSerializedFile);
        }

        File legacyParametersSerializedFile = new File(sourceFolder, "parameters.json");

        if (legacyParametersSerializedFile.exists()) {
            // The older layout is a JSON object whose "FE" entry holds the list. If that key is
            // absent, Map.get yields null.
            Map<String, List<Object>> extractors = (Map) JsonSerializationUtil.readObject(legacyParametersSerializedFile);
            return extractors.get("FE");
        }

        throw new IOException(String.format("Can't find %s or %s in %s",
                FEATURE_EXTRACTORS_FILE_NAME, "parameters.json", extractorsSerializedFile.getAbsolutePath()));
    }

    public static String getExtractorsFilePath(String modelPath, String modelName) {
        final File featureGeneratorDir = new File(modelPath);
        if (!featureGeneratorDir.exists()) {
            return null;
        }

        String extractorsFilePath = null;

        Collection<File> extractorsFiles = Collections.emptyList();
        try {
            logger.info("Searching for extractors.json file under folder: {}", featureGeneratorDir.getAbsolutePath());
            // Recurses into every subfolder (TrueFileFilter) and keeps names ending in
            // extractors.json, so a prefixed name also matches. A scan failure is logged and
            // treated as no match.
            extractorsFiles = FileUtils.listFiles(featureGeneratorDir, new SuffixFileFilter(ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME), TrueFileFilter.INSTANCE);
        } catch (Exception e) {
            logger.error("Error occurred during folder scan", e);
        }

        if (extractorsFiles.isEmpty()) {
            logger.warn("No extractors.json were found under: {}", featureGeneratorDir.getAbsolutePath());
            // The fallback goes two folders up and then into train/<modelName>/. For example,
            // modelPath /m/a/b with modelName x searches /m/train/x/.
            File modelDir = featureGeneratorDir.getParentFile().getParentFile();
            File featureGeneratorDevDataDir = new File(modelDir, StringUtils.join("train/", modelName, "/"));
            logger.info("Searching for extractors.json file under folder: {}", featureGeneratorDevDataDir.getAbsolutePath());
            try {
                extractorsFiles = FileUtils.listFiles(featureGeneratorDevDataDir, new SuffixFileFilter(ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME),
                        TrueFileFilter.INSTANCE);
            } catch (Exception e) {
                logger.error("Error occurred during folder scan", e);
            }
        }

        if (!extractorsFiles.isEmpty()) {
            // With several matches, whichever file the listing yields first is returned.
            extractorsFilePath = extractorsFiles.iterator().next().getAbsolutePath();
            logger.info("Found: {}", extractorsFilePath);
        }

        return extractorsFilePath;
    }

    public static boolean isAllDigit(CharSequence cs) {
        // Null and empty input both return false, so an empty sequence never counts as all digits.
        if (cs == null || StringUtils.isEmpty(cs)) {
            return false;
        }
        int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
            if (!Character.isDigit(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllUpperCaseOrDigit(CharSequence cs) {
        if (cs == null || StringUtils.isEmpty(cs)) {
            return false;
        }
        int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            char ch = cs.charAt(i);
            // "A1" passes, while "Ab" and "A-1" fail.
            if (!((Character.isUpperCase(ch) || Character.isDigit(ch)))) {
                return false;
            }
        }
        return true;
    }


    public static String getFirstNCharIncludingSelf(String str, int n) {
        // When n is at least the length, the string itself is returned; "abcdef" with n 3 gives
        // "abc".
        return str.length() <= n ? str : str.substring(0, n);
    }

    public static String getLastNCharIncludingSelf(String str, int n) {
        // "abcdef" with n 3 gives "def".
        return str.length() <= n ? str : str.substring(str.length() - n);
    }

    private static String getObjectClassName(Object object) {
        return object == null ? "null" : object.getClass().getName();
    }
}
