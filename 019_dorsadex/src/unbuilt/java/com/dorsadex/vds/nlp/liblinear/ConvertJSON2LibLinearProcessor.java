/*
 * Converts unified JSON feature instances into LibLinear training data written into a model
 * folder. process resolves the output folder and the feature source, then convertFeatureFiles
 * opens one LibLinearOutcomeDataWriter, passes every listed feature file through
 * convertFeatureFile and calls finish once after all files. Each JSON line becomes an instance
 * through UnifiedInstanceToInstanceConverter, while other lines name further feature files that
 * are read recursively into the same writer. Failures surface as SdkException.
 */
package com.dorsadex.vds.nlp.liblinear;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceToInstanceConverter;
import com.dorsadex.nlp.uima.liblinear.LibLinearOutcomeDataWriter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertJSON2LibLinearProcessor {
    private static Logger logger = LoggerFactory.getLogger(ConvertJSON2LibLinearProcessor.class);
    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    private String modelFolder;
    private String preferredClassOrderJson;
    private String featureSource;

    public ConvertJSON2LibLinearProcessor(String modelFolder, String featureSource, String preferredClassOrderJson) {
        this.modelFolder = modelFolder;
        this.featureSource = featureSource;
        this.preferredClassOrderJson = preferredClassOrderJson;
    }

    public void process() {
        logger.info("features folder : {}", modelFolder);

        // A path naming an existing file is replaced by its parent directory, so a model file path
        // and its folder give the same output location.
        File outputFolder = new File(modelFolder);

        if (outputFolder.isFile()) {
            outputFolder = outputFolder.getParentFile();
        }

        // Without an explicit source the input is the single file unified.training inside the
        // output folder; with one, the source is expanded into a list of feature files, which
        // usePropertiesFile records.
        File featureSourceFile = featureSource != null
                ? new File(featureSource)
                : new File(outputFolder, "unified.training");
        final boolean usePropertiesFile = featureSource != null;

        long start = System.currentTimeMillis();
        convertFeatureFiles(outputFolder, featureSourceFile, usePropertiesFile);
        logger.info("conversion time: {} (ms)", System.currentTimeMillis() - start);
        return;
    }

    private void convertFeatureFiles(File outputFolder, File featureSourceFile, boolean usePropertiesFile) {
        UnifiedInstanceToInstanceConverter converter = new UnifiedInstanceToInstanceConverter();

        try {
            // A given source is expanded by listFeatureFiles; the default file is converted as the
            // only entry.
            List<Path> featureFiles = usePropertiesFile
                    ? listFeatureFiles(featureSourceFile)
                    : Collections.singletonList(featureSourceFile.toPath());

            // All feature files share one writer, so their instances end up in one training set;
            // finish is reached only when every file converted without an exception.
            DataWriter<String> writer = createWriter(outputFolder);
            for (Path path : featureFiles) {
                convertFeatureFile(path, converter, writer);
            }
            writer.finish();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void convertFeatureFile(Path path, UnifiedInstanceToInstanceConverter converter,
                                           DataWriter<String> writer) throws Exception {
        try (BufferedReader reader = FeatureFileUtils.createReader(path)) {
            // The lambda can't throw checked exceptions, so a failing line is logged with its file
            // path and rethrown as SdkException, which ends the stream and the whole conversion.
            reader.lines().forEach((s) -> {
                try {
                    if (s.startsWith("{")) {
                        // An empty result from the converter means the line yields no instance,
                        // and the line is skipped without error.
                        Optional<Instance<String>> aInstance = converter.convert(s);
                        if (aInstance.isPresent()) {
                            writer.write(aInstance.get());
                        }
                    } else {
                        // a non-JSON line is a path to another feature file
                        convertFeatureFile(Paths.get(s), converter, writer);
                    }
                } catch (Exception e) {
                    logger.error("Error during converting and saving feature. Feature file: " + path.toString(), e);
                    throw new SdkException(e);
                }
            });
        }
    }

    private DataWriter<String> createWriter(File outputFolder) throws IOException {
        // The preferred class order JSON given to the constructor is handed to the writer along
        // with the output folder.
        return createLibLinearWriter(outputFolder, preferredClassOrderJson);
    }

    private static LibLinearOutcomeDataWriter createLibLinearWriter(File outputFolder, String classOrderJson)
            throws FileNotFoundException {
        return new LibLinearOutcomeDataWriter(outputFolder, classOrderJson);
    }

    /**
     * A regular file is read as one path per line; anything else is treated as a directory and its
     * direct entries are returned, without descending into subdirectories.
     */
    private static List<Path> listFeatureFiles(File source) throws IOException {
        if (source.isFile()) {
            try (Stream<String> stream = Files.lines(source.toPath())) {
                return stream
                        .map(Paths::get)
                        .collect(Collectors.toList());
            }
        } else {
            try (Stream<Path> stream = Files.list(source.toPath())) {
                return stream
                        .collect(Collectors.toList());
            }
        }
    }
}
