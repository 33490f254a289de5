/*
 * Converts feature files of JSON lines into a model's data format, with each subclass supplying
 * the DataWriter and the per-line instance converter. process resolves the model directory and the
 * source. With no featureSource it reads unified.training from that directory. With one, it reads
 * paths listed in a file, or the entries of a directory, and shuffles them with an optional seed.
 * Each path is either JSON lines or a list of such files, told apart by its first line. Every JSON
 * line goes through the converter, any instance it yields goes to one shared writer, and the
 * writer is finished once after all paths.
 */
package com.dorsadex.vds.nlp.processor.converter;

import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceConverter;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConvertProcessor<S extends Instance<String>> implements FeatureConverter {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    protected String modelFolder;
    protected String preferredClassOrderJson;
    protected String featureSource;
    protected String l2NormFile;
    protected String logNormFile;

    /**
     * Created anew at the start of each process call; convertLine depends on it, so conversion
     * only works inside process.
     */
    private UnifiedInstanceConverter<S> instanceConverter;

    public <T extends BaseConvertProcessor, B extends Builder<T, B>> BaseConvertProcessor(Builder<T, B> builder) {
        modelFolder = builder.modelFolder;
        featureSource = builder.featureSource;
        preferredClassOrderJson = builder.preferredClassOrderJson;
        l2NormFile = builder.l2NormFile;
        logNormFile = builder.logNormFile;
    }

    /**
     * Receives the resolved model directory, the parent when modelFolder names a file, and its
     * writer is shared by every path in one run.
     */
    protected abstract DataWriter<String> createDataWriter(File directoryPath) throws IOException;

    protected abstract UnifiedInstanceConverter<S> createInstanceConverter();

    @Override
    public void process(Map<String, Object> arguments) {
        logger.info("features folder : {}", modelFolder);

        File modelDirFile = new File(modelFolder);
        // A modelFolder such as /m/model.bin resolves to /m, so outputs and the default
        // unified.training are looked up beside that file.
        if (modelDirFile.isFile()) {
            modelDirFile = modelDirFile.getParentFile();
        }

        // A null featureSource selects training mode, which reads exactly one file,
        // modelDir/unified.training, with no listing or shuffling.
        boolean isTaggingMode = featureSource != null;
        File featureSourceFile = isTaggingMode
                ? new File(featureSource)
                : new File(modelDirFile, "unified.training");

        this.instanceConverter = createInstanceConverter();

        Long randomSeed = parseRandomSeed(arguments);
        long convertionStartTime = System.currentTimeMillis();
        List<Path> paths = resolveFeaturePaths(featureSourceFile, isTaggingMode, randomSeed);
        convertAllFiles(paths, modelDirFile);
        logger.info("conversion time: {} (ms)", System.currentTimeMillis() - convertionStartTime);
    }

    private static Long parseRandomSeed(Map<String, Object> arguments) {
        Long randomSeed;
        try {
            // The value goes through its string form, so Integer 42 becomes 42L, while 3.5 gives
            // "3.5", which Long.valueOf rejects, so the seed ends up null.
            randomSeed = arguments.get("randomSeed") == null ? null : Long.valueOf(arguments.get("randomSeed") + "");
        } catch (NumberFormatException e) {
            // a non-numeric seed is treated as absent
            randomSeed = null;
        }
        return randomSeed;
    }

    private List<Path> resolveFeaturePaths(File featureSourceFile, boolean isTaggingMode, Long randomSeed) {
        List<Path> paths;
        try {
            paths = isTaggingMode
                    ? listShuffledPaths(featureSourceFile, randomSeed)
                    : Collections.singletonList(featureSourceFile.toPath());
        } catch (IOException e) {
            // IOException from reading a list file or listing a directory surfaces as SdkException
            // before any writer is created.
            throw new SdkException(e);
        }
        return paths;
    }

    private void convertAllFiles(List<Path> paths, File modelDir) {
        try {
            DataWriter<String> writer = createDataWriter(modelDir);
            for (Path path : paths) {
                boolean isPathList;
                // Only the first line is peeked, then the reader closes and the chosen path
                // reopens the file. An empty file gives null here and is handled as JSON lines
                // with nothing to convert.
                try (BufferedReader reader = FeatureFileUtils.createReader(path)) {
                    String firstLine = reader.readLine();
                    // A first line not starting with "{" marks a list of paths; a JSON file with
                    // leading whitespace would therefore be read as a path list.
                    isPathList = firstLine != null && !firstLine.startsWith("{");
                }
                if (isPathList) {
                    convertFileList(path, writer);
                } else {
                    convertFileWithRetry(path, writer);
                }
            }
            // Reached only when every path converted; any failure above skips finish and is
            // rethrown wrapped in SdkException.
            writer.finish();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void convertFile(Path featureFilePath, DataWriter<String> writer) throws Exception {
        boolean isPathList;
        try (BufferedReader reader = FeatureFileUtils.createReader(featureFilePath)) {
            String firstLine = reader.readLine();
            isPathList = firstLine != null && !firstLine.startsWith("{");
        }
        if (isPathList) {
            convertFileList(featureFilePath, writer);
        } else {
            convertFileWithRetry(featureFilePath, writer);
        }
    }

    private void convertFileList(Path featureFilePath, DataWriter<String> writer) {
        try (BufferedReader reader = FeatureFileUtils.createReader(featureFilePath)) {
            // Each line is taken as a path and converted as JSON lines directly, so a listed file
            // that itself holds paths is not expanded further.
            reader.lines().forEach(path -> convertFileWithRetry(Paths.get(path), writer));
        } catch (Exception e) {
            throw new SdkException("Error converting feature file:" + featureFilePath, e);
        }
    }

    private void convertFileWithRetry(Path featureFilePath, DataWriter<String> writer) {
        // Each retry attempt reopens the file and replays it from the first line through
        // convertLine.
        RetryUtils.getDefaultRetryTemplate().execute(context -> {
            try (BufferedReader reader = FeatureFileUtils.createReader(featureFilePath)) {
                reader.lines().forEach(json -> convertLine(featureFilePath, writer, json));
                return Boolean.TRUE;
            } catch (Exception e) {
                throw new SdkException("Error converting feature file:" + featureFilePath, e);
            }
        });
    }

    private void convertLine(Path featureFilePath, DataWriter<String> writer, String json) {
        // For /data/doc1.json the base name is doc1, which restoreOriginalFileName turns into the
        // name the instance is tagged with.
        String fileNameWithoutExt = FilenameUtils.getBaseName(featureFilePath.toString());
        String originalFileNameWithoutExt = FeatureFileUtils.restoreOriginalFileName(fileNameWithoutExt);
        Optional<S> serializedInstance = instanceConverter.convert(json, originalFileNameWithoutExt);
        // An empty Optional from the converter drops the line without error.
        serializedInstance.ifPresent(writer::write);
    }

    private static List<Path> listShuffledPaths(File folder, Long randomSeed) throws IOException {
        List<Path> paths;
        // A regular file is read as one path per line; otherwise the directory's direct entries
        // are taken without recursing.
        if (folder.isFile()) {
            try (Stream<Path> listedPaths = Files.lines(folder.toPath()).map(Paths::get)) {
                paths = listedPaths.collect(Collectors.toList());
            }
        } else {
            try (Stream<Path> folderEntries = Files.list(folder.toPath())) {
                paths = folderEntries.collect(Collectors.toList());
            }
        }
        // Both branches end here, so tagging-mode order always comes from shuffleWithSeed with the
        // given, possibly null, seed.
        return AutoMlFileUtils.shuffleWithSeed(paths, randomSeed);
    }

    /**
     * Self-typed so chained setters return the concrete builder type B; the outer constructor
     * reads these private fields directly.
     */
    public static abstract class Builder<T extends BaseConvertProcessor, B extends Builder<T, B>> {
        private String modelFolder;

        private String preferredClassOrderJson;
        private String featureSource;
        private String l2NormFile;
        private String logNormFile;

        public B modelFolder(String modelFolder) {
            this.modelFolder = modelFolder;
            return self();
        }

        public B preferredClassOrderJson(String preferredClassOrderJson) {
            this.preferredClassOrderJson = preferredClassOrderJson;
            return self();
        }

        public B featureSource(String featureSource) {
            this.featureSource = featureSource;
            return self();
        }

        public B l2NormFile(String l2NormFile) {
            this.l2NormFile = l2NormFile;
            return self();
        }

        public B logNormFile(String logNormFile) {
            this.logNormFile = logNormFile;
            return self();
        }

        private B self() {
            // Unchecked cast, correct only when the subclass declares itself as B.
            return (B) this;
        }

        public abstract T build();
    }
}
