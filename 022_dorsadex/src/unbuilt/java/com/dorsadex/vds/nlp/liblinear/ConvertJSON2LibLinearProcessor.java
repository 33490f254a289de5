/*
 * Turns unified feature lines, which are JSON objects, into LibLinear training data through a
 * single shared DataWriter. process picks the task folder, using the parent when modelFolder names
 * a file. It then picks the input: featureSource when set, otherwise unified.training in that
 * folder. convertFiles reads each input path. Lines starting with "{" are converted and written,
 * and any other line is read recursively as the path of another feature file. The writer is
 * finished once, after every input, and gets an L2-norm encoder only when a readable norm file is
 * given. Any failure ends as an SdkException.
 */
package com.dorsadex.vds.nlp.liblinear;

import com.dorsadex.automl.encoder.L2NormFeatureEncoder;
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

import org.apache.commons.lang3.StringUtils;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts files with unified features into LibLinear style features.
 * The unified feature files are either a single unified.training file in the model folder
 * or the files listed by (or contained in) the feature source.
 */
@SuppressWarnings({"WeakerAccess"})
public class ConvertJSON2LibLinearProcessor {
    private static Logger logger = LoggerFactory.getLogger(ConvertJSON2LibLinearProcessor.class);

    /**
     * Path to a directory where model will be stored
     */
    public static final String PARAM_MODEL_FOLDER = "modelFolder";

    private String modelFolder;

    private String preferredClassOrderJson;

    private String featureSource;

    private String l2NormFile;


    public ConvertJSON2LibLinearProcessor(String modelFolder, String featureSource, String preferredClassOrderJson, String
            l2NormFile) {
        this.modelFolder = modelFolder;
        this.featureSource = featureSource;
        this.preferredClassOrderJson = preferredClassOrderJson;
        this.l2NormFile = l2NormFile;
    }

    public void process() {
        logger.info("features folder : {}", modelFolder);

        File taskDir = new File(modelFolder);

        // If modelFolder points to a file, its parent folder holds the output and the default
        // unified.training.
        if (taskDir.isFile()) {
            taskDir = taskDir.getParentFile();
        }

        // Any non-null featureSource, even an empty one, switches to scan mode.
        boolean scan = (featureSource != null);

        File unifiedTrainingFile = scan ? new File(featureSource) : new File(taskDir, "unified.training");

        long start = System.currentTimeMillis();

        convertFiles(taskDir, unifiedTrainingFile, scan);

        logger.info("conversion time: {} (ms)", System.currentTimeMillis() - start);
    }

    private void convertFiles(File taskDir,
                              File unifiedTrainingFile,
                              boolean scan) {

        UnifiedInstanceToInstanceConverter converter = new UnifiedInstanceToInstanceConverter();

        try {
            // In scan mode the input is either a file whose lines are paths or a directory whose
            // entries are used. Otherwise only the single unified.training file is read.
            List<Path> paths = scan ? listPaths(unifiedTrainingFile) : Collections.singletonList(unifiedTrainingFile.toPath());

            DataWriter<String> dataWriter = createDataWriter(taskDir);

            for (Path path : paths) {
                convertFiles(path, converter, dataWriter);
            }

            // finish runs once after all inputs, so every path feeds the same output.
            dataWriter.finish();

        } catch (Exception e) {
            // Checked and unchecked failures alike, including those from nested files, are wrapped
            // in SdkException.
            throw new SdkException(e);
        }
    }

    private void convertFiles(Path unifiedTrainingFile, UnifiedInstanceToInstanceConverter converter,
                              DataWriter<String> dataWriter) throws Exception {

        try (BufferedReader reader = FeatureFileUtils.createReader(unifiedTrainingFile)) {
            // a line is either a JSON feature or a path to another feature file
            reader.lines().forEach(line -> {
                try {
                    // Any line not starting with "{", blank lines included, is treated as a file
                    // path.
                    if (line.startsWith("{")) {
                        Optional<Instance<String>> instance = converter.convert(line);

                        // The converter may yield nothing for a line; such lines are skipped
                        // without error.
                        if (instance.isPresent()) {
                            dataWriter.write(instance.get());
                        }
                    } else {
                        // The nested file shares the same converter and writer, so its instances
                        // go into the same output.
                        convertFiles(Paths.get(line), converter, dataWriter);
                    }

                } catch (Exception e) {
                    String msg = "Error during converting and saving feature. Feature file: " + unifiedTrainingFile.toString();
                    logger.error(msg, e);
                    // SdkException must be unchecked to leave the lambda. A nested failure is
                    // logged again at each enclosing file, with that file's name, as it
                    // propagates.
                    throw new SdkException(e);
                }
            });
        }
    }

    // Overridable hook, so subclasses can substitute another writer.
    protected DataWriter<String> createDataWriter(File modelFolder) throws IOException {
        return createLibLinearWriter(modelFolder, preferredClassOrderJson);
    }

    private LibLinearOutcomeDataWriter createLibLinearWriter(File modelFolder, String preferredClassOrderJson) throws FileNotFoundException {
        LibLinearOutcomeDataWriter dataWriter = new LibLinearOutcomeDataWriter(modelFolder, preferredClassOrderJson);
        // With no norm file, or one that is not a regular file, features are written without an
        // encoder.
        if (StringUtils.isNotEmpty(l2NormFile) && Files.isRegularFile(Paths.get(l2NormFile))) {
            dataWriter.setFeaturesEncoder(new L2NormFeatureEncoder(Paths.get(l2NormFile)));
        }
        return dataWriter;
    }

    private static List<Path> listPaths(File unifiedTrainingFile) throws IOException {
        // A directory listing is not recursive, and Files.list gives no ordering guarantee.
        if (unifiedTrainingFile.isFile()) {
            try (Stream<String> lines = Files.lines(unifiedTrainingFile.toPath())) {
                return lines.map(Paths::get).collect(Collectors.toList());
            }
        } else {
            try (Stream<Path> paths = Files.list(unifiedTrainingFile.toPath())) {
                return paths.collect(Collectors.toList());
            }
        }
    }

}
