/*
 * Saves and loads the JSON lists of feature extractors and annotators kept in a model folder, and
 * supplies helpers that locate an extractors file on disk, read a CAS document URI and test or
 * trim strings. Writers and readers share the file names extractors.json and annotators.json,
 * resolved against the given folder, and all go through JsonSerializationUtil. Deserializers read
 * the whole list and keep only elements of the expected type, logging an error for each dropped
 * element rather than failing.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.cleartk.util.ViewUriUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractorsUtil {
    private static final Logger logger = LoggerFactory.getLogger(ExtractorsUtil.class);

    public static final String FEATURE_EXTRACTORS_FILE_NAME = "extractors.json";
    public static final String ANNOTATORS_FILE_NAME = "annotators.json";

    public static void serializeFeatureExtractors(File modelDir, Object featureExtractors) throws IOException {
        // When the absolute path contains "${", nothing is written and no error is raised.
        if (modelDir.getAbsolutePath().contains("${")) {
            return;
        }
        File modelFile = new File(modelDir, ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME);
        JsonSerializationUtil.writeObject(modelFile, featureExtractors);
    }

    public static void serializeAnnotators(File modelDir, List annotators) throws IOException {
        // Same "${" rule as serializeFeatureExtractors.
        if (modelDir.getAbsolutePath().contains("${")) {
            return;
        }
        File modelFile = new File(modelDir, ExtractorsUtil.ANNOTATORS_FILE_NAME);
        JsonSerializationUtil.writeObject(modelFile, annotators);
    }

    @SuppressWarnings("unchecked")
    public static List<BaseFeatureExtractor> deserializeLegacyFeatureExtractors(File modelDir) throws IOException {
        File modelFile = new File(modelDir, ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME);
        List<Object> list = JsonSerializationUtil.readObject(modelFile);
        // Keeps only instances of com.dorsadex.vds.nlp.fe.FeatureExtractor; a null entry is
        // dropped and logged as "null".
        return (List<BaseFeatureExtractor>) (List<?>) list.stream().filter(o -> {
            boolean result = (o instanceof FeatureExtractor);
            if (!result) {
                logger.error("Can not deserialize feature extractor {}. Object {} is not instance of FeatureExtractor", o, o == null ? "null" : o.getClass().getName());
            }
            return result;
        }).collect(Collectors.toList());

    }

    @SuppressWarnings("unchecked")
    public static List<Object> deserializeFeatureExtractors(File modelDir) throws IOException {
        File modelFile = new File(modelDir, ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME);
        List<Object> list = JsonSerializationUtil.readObject(modelFile);
        // Same filtering, but against the SDK FeatureExtractor type, with survivors returned as
        // plain objects.
        return list.stream().filter(o -> {
            boolean result = (o instanceof com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor);
            if (!result) {
                logger.error("Can not deserialize feature extractor {}. Object {} is not instance of FeatureExtractor", o, o == null ? "null" : o.getClass().getName());
            }
            return result;
        }).collect(Collectors.toList());

    }

    @SuppressWarnings("unchecked")
    public static List<Annotator> deserializeAnnotators(File modelDir) throws IOException {
        File modelFile = new File(modelDir, ExtractorsUtil.ANNOTATORS_FILE_NAME);
        List<Object> list = JsonSerializationUtil.readObject(modelFile);
        // isAnnotator logs each element it rejects.
        return (List<Annotator>) (List<?>) list.stream().filter(ExtractorsUtil::isAnnotator).collect(Collectors.toList());
    }

    /**
     * Same type test and error log as the filter in deserializeLegacyFeatureExtractors.
     */
    private static boolean isVdsFeatureExtractor(Object o) {
        boolean result = (o instanceof FeatureExtractor);
        if (!result) {
            logger.error("Can not deserialize feature extractor {}. Object {} is not instance of FeatureExtractor", o, o == null ? "null" : o.getClass().getName());
        }
        return result;
    }

    /**
     * Same type test and error log as the filter in deserializeFeatureExtractors.
     */
    private static boolean isSdkFeatureExtractor(Object o) {
        boolean result = (o instanceof com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor);
        if (!result) {
            logger.error("Can not deserialize feature extractor {}. Object {} is not instance of FeatureExtractor", o, o == null ? "null" : o.getClass().getName());
        }
        return result;
    }

    /**
     * Public so callers can use it as a stream filter; null gives false because instanceof is
     * false for null.
     */
    public static boolean isAnnotator(Object o) {
        boolean result = (o instanceof Annotator);
        if (!result) {
            logger.error("Can not deserialize annotator {}. Object {} is not instance of Annotator", o, o == null ? "null" : o.getClass().getName());
        }
        return result;
    }

    /**
     * Prefers extractors.json; otherwise returns the "FE" entry of parameters.json, which is null
     * when that key is absent. With neither file present it throws IOException naming the
     * extractors.json path.
     */
    public static List<Object> deserializeObjects(File modelDir) throws IOException {
        File modelFile = new File(modelDir, ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME);
        if (modelFile.exists()) {
            return JsonSerializationUtil.readObject(modelFile);
        }
        File parametersFile = new File(modelDir, "parameters.json");
        if (parametersFile.exists()) {
            Map<String, Object> map = JsonSerializationUtil.readObject(parametersFile);
            return (List<Object>) map.get("FE");
        }
        throw new IOException(String.format("Can't find %s or %s in %s", ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME, "parameters.json", modelFile.getAbsolutePath()));
    }

    /**
     * Searches trainOrModelSrcPath recursively for files whose names end in extractors.json, then,
     * if none, the folder train/<templateName> two levels above it; e.g. "/work/models/m1" falls
     * back to "/work/train/<templateName>". Returns null when the start path does not exist or
     * both searches come up empty.
     */
    public static String getExtractorsFilePath(String trainOrModelSrcPath, String templateName) {
        File file = new File(trainOrModelSrcPath);
        if (!file.exists()) {
            return null;
        }
        Collection<File> searchResult = Collections.emptyList();
        try {
            logger.info("Searching for " + ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME + " file under folder: " + file.getAbsolutePath());
            searchResult = FileUtils.listFiles(file, new SuffixFileFilter(ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME), TrueFileFilter.INSTANCE);
        } catch (Exception e) {
            logger.error("Error occurred during folder scan", e);
        }
        if (searchResult.isEmpty()) {
            logger.warn("No extractors.json were found under: " + file.getAbsolutePath());
            // A start path with fewer than two parent levels makes getParentFile return null, and
            // the next call throws NullPointerException.
            file = file.getParentFile().getParentFile();
            file = new File(file, "train/" + templateName + "/");
            logger.info("Searching for " + ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME + " file under folder: " + file.getAbsolutePath());
            try {
                searchResult = FileUtils.listFiles(file, new SuffixFileFilter(ExtractorsUtil.FEATURE_EXTRACTORS_FILE_NAME), TrueFileFilter.INSTANCE);
            } catch (Exception e) {
                logger.error("Error occurred during folder scan", e);
            }
        }
        if (searchResult.isEmpty()) {
            return null;
        }
        // With several matches, the first in listFiles iteration order is returned.
        String extractorsFilePath = searchResult.iterator().next().getAbsolutePath();
        logger.info("Found: " + extractorsFilePath);
        return extractorsFilePath;
    }

    /**
     * Obtains document URI view identifier
     *
     * @param aJCas JCas
     * @return URI view identifier
     * @throws AnalysisEngineProcessException
     */
    public static URI getDocumentUri(JCas aJCas)
            throws AnalysisEngineProcessException {
        // A failure of ViewUriUtil.getURI is rethrown wrapped in a new
        // AnalysisEngineProcessException.
        URI docUri;
        try {
            docUri = ViewUriUtil.getURI(aJCas);
        } catch (AnalysisEngineProcessException e) {
            throw new AnalysisEngineProcessException(e);
        }
        return docUri;
    }

    /**
     * Null and empty give false. Character.isDigit also accepts non-ASCII Unicode digits such as
     * Arabic-Indic ones.
     */
    public static boolean isAllDigit(CharSequence s) {
        if (s == null || StringUtils.isEmpty(s)) return false;
        int sz = s.length();
        for (int i = 0; i < sz; i++) {
            char c = s.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * E.g. "A1B" gives true, while "A-B" and "Ab" give false; null and empty give false.
     */
    public static boolean isAllUpperCaseOrDigit(CharSequence s) {
        if (s == null || StringUtils.isEmpty(s)) return false;
        int sz = s.length();
        for (int i = 0; i < sz; i++) {
            char c = s.charAt(i);
            if (!Character.isUpperCase(c) && !Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * E.g. ("abcdef", 3) gives "abc"; a string no longer than the limit comes back unchanged. A
     * null string throws NullPointerException and a negative count throws
     * StringIndexOutOfBoundsException.
     */
    public static String getFirstNCharIncludingSelf(String string, int numberOfChar) {
        if (string.length()<=numberOfChar) {
            return string;
        }
        return string.substring(0,numberOfChar);
    }

    /**
     * E.g. ("abcdef", 2) gives "ef"; shorter strings come back unchanged.
     */
    public static String getLastNCharIncludingSelf(String string, int numberOfChar) {
        if (string.length()<=numberOfChar) {
            return string;
        }
        return string.substring(string.length()-numberOfChar,string.length());
    }
}
