/*
 * Reads feature files with one JSON instance per line, converts each into an Instance and streams
 * them all into one LIBLINEAR data writer rooted at the model folder. process resolves that folder
 * and picks the input: featureSource, read as a list of paths or a directory, or else
 * unified.training in the model folder. A line that is not JSON is taken as the path of another
 * feature file and converted recursively into the same writer. The writer is finished once, after
 * every file. An L2 norm file, when present, adds a feature encoder to the writer.
 */
package com.dorsadex.vds.nlp.liblinear;

import com.dorsadex.automl.encoder.L2NormFeatureEncoder;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceToInstanceConverter;
import com.dorsadex.nlp.uima.liblinear.LibLinearOutcomeDataWriter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts unified features to LIBLINEAR features.
 */
public class ConvertJSON2LibLinearProcessor implements FeatureConverter {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PARAM_MODEL_FOLDER = "modelFolder";

    protected String modelFolder;
    protected String preferredClassOrderJson;
    protected String featureSource;
    protected String l2NormFile;


    protected ConvertJSON2LibLinearProcessor() {
    }

    /**
     * A null featureSource means unified.training is read; a null or empty l2NormFile means no
     * encoder.
     */
    public ConvertJSON2LibLinearProcessor(String modelFolder, String featureSource, String preferredClassOrderJson,
                                          String l2NormFile) {
        this.modelFolder = modelFolder;
        this.featureSource = featureSource;
        this.preferredClassOrderJson = preferredClassOrderJson;
        this.l2NormFile = l2NormFile;
    }

    public ConvertJSON2LibLinearProcessor(Builder builder) {
        this.modelFolder = builder.modelFolder;
        this.featureSource = builder.featureSource;
        this.preferredClassOrderJson = builder.preferredClassOrderJson;
        this.l2NormFile = builder.l2NormFile;
    }

    @Override
    public void process(Map<String, Object> features) {
        // The map argument is ignored; all settings come from the fields.
        process();
    }

    public void process() {
        logger.info("features folder : {}", modelFolder);

        File classifierDir = new File(modelFolder);
        // A model path that names a file resolves to its parent, e.g. /m/model.bin becomes /m,
        // where output is written.
        if (classifierDir.isFile()) {
            classifierDir = classifierDir.getParentFile();
        }
        File inputFile;
        // Any non-null featureSource, even one naming a single file, is read as a container of
        // feature file paths.
        boolean multiFeatureSource = featureSource != null;
        if (multiFeatureSource) {
            inputFile = new File(featureSource);
        } else {
            inputFile = new File(classifierDir, "unified.training");
        }
        long time = System.currentTimeMillis();
        convertFiles(classifierDir, inputFile, multiFeatureSource);
        logger.info("conversion time: {} (ms)", System.currentTimeMillis() - time);
    }

    private void convertFiles(File classifierDir, File inputFile, boolean multiPartFeatures) {
        UnifiedInstanceToInstanceConverter converter = new UnifiedInstanceToInstanceConverter();
        try {
            List<Path> files;
            if (multiPartFeatures) {
                files = listFeaturePaths(inputFile);
            } else {
                files = Collections.singletonList(inputFile.toPath());
            }
            // One writer serves every file, so all instances land in a single output.
            DataWriter<String> dataWriter = createDataWriter(classifierDir);
            for (Path file : files) {
                convertFeatureFile(file, converter, dataWriter);
            }
            // Reached only when every file converted; an exception skips finish.
            dataWriter.finish();

        } catch (Exception ex) {
            // Any failure, including an SdkException thrown from the line callback, is wrapped in
            // a new SdkException.
            throw new SdkException(ex);
        }
    }

    private void convertFeatureFile(Path file, UnifiedInstanceToInstanceConverter converter,
                                    DataWriter<String> dataWriter) throws Exception {
        // try-with-resources closes the reader even when the line callback throws.
        try (BufferedReader reader = FeatureFileUtils.createReader(file)) {
            reader.lines().forEach(line -> {
                try {
                    // A converter result may be empty; such lines are skipped without writing.
                    if (line.startsWith("{")) {
                        Optional<Instance<String>> instance = converter.convert(line);
                        if (instance.isPresent()) {
                            dataWriter.write(instance.get());
                        }
                    } else {
                        // a line that is not a JSON instance is a path to another feature file
                        Path path = Paths.get(line);
                        // Paths.get resolves a relative path against the working directory, not
                        // this file's folder; the nested file gets its own reader and shares the
                        // writer.
                        convertFeatureFile(path, converter, dataWriter);
                    }
                } catch (Exception e) {
                    String errorMessage = "Error during converting and saving feature. Feature file: " +
                            file.toString();
                    logger.error(errorMessage, e);
                    // Rethrown unchecked because the forEach callback cannot throw checked
                    // exceptions; this stops processing the remaining lines.
                    throw new SdkException(e);
                }
            });
        }
    }

    /**
     * Protected so subclasses can supply another writer; it receives the model folder, not a file.
     * The encoder is added only when l2NormFile is non-empty and names a regular file, otherwise
     * it is silently left out.
     */
    protected DataWriter<String> createDataWriter(File outputFile) throws IOException {
        LibLinearOutcomeDataWriter dataWriter = new LibLinearOutcomeDataWriter(
                outputFile, preferredClassOrderJson);

        if (StringUtils.isNotEmpty(l2NormFile) && Files.isRegularFile(Paths.get(l2NormFile))) {
            dataWriter.setFeaturesEncoder(new L2NormFeatureEncoder(Paths.get(l2NormFile)));
        }

        return dataWriter;
    }

    private LibLinearOutcomeDataWriter createLibLinearWriter(File outputFile, String preferredClassOrderJson)
            throws FileNotFoundException {
        LibLinearOutcomeDataWriter libLinearWriter = new LibLinearOutcomeDataWriter(outputFile, preferredClassOrderJson);

        if (StringUtils.isNotEmpty(l2NormFile) && Files.isRegularFile(Paths.get(l2NormFile))) {
            libLinearWriter.setFeaturesEncoder(new L2NormFeatureEncoder(Paths.get(l2NormFile)));
        }

        return libLinearWriter;
    }

    private static List<Path> listFeaturePaths(File pathsContainerFile) throws IOException {
        // A regular file is read as one path per line, e.g. lines a.json and b.json give two
        // paths.
        if (pathsContainerFile.isFile()) {
            try (Stream<String> stream = Files.lines(pathsContainerFile.toPath())) {
                return stream
                        .map(Paths::get)
                        .collect(Collectors.toList());
            }
        }

        // Otherwise every direct entry of the directory is listed, without recursion and in no
        // guaranteed order.
        try (Stream<Path> stream = Files.list(pathsContainerFile.toPath())) {
            return stream.collect(Collectors.toList());
        }
    }

    /**
     * Setters return B, so chained calls keep a subclass builder's own type.
     */
    public static class Builder<T extends ConvertJSON2LibLinearProcessor, B extends Builder<T, B>> {
        private String modelFolder;
        private String preferredClassOrderJson;
        private String featureSource;
        private String l2NormFile;

        public B modelFolder(String modelFolder) {
            this.modelFolder = modelFolder;
            return (B) this;
        }

        public B preferredClassOrderJson(String preferredClassOrderJson) {
            this.preferredClassOrderJson = preferredClassOrderJson;
            return (B) this;
        }

        public B featureSource(String featureSource) {
            this.featureSource = featureSource;
            return (B) this;
        }

        public B l2NormFile(String l2NormFile) {
            this.l2NormFile = l2NormFile;
            return (B) this;
        }

        public T build() {
            // The constructor copies the four builder fields into the processor.
            return (T) new ConvertJSON2LibLinearProcessor(this);
        }
    }
}
