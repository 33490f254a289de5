/*
 * Turns unified JSON feature files into one LibLinear training set, as a UIMA annotator whose
 * process ignores the CAS and works only from its configuration. process picks the output folder
 * and where the feature paths come from, then convert reads each feature file line by line through
 * one shared data writer. Lines starting with "{" are parsed into instances and written, and any
 * other line is taken as the path of another feature file and read the same way. The writer is
 * made once per convert call, finished after every file, and can get an L2-norm feature encoder
 * when the configured file exists.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.automl.encoder.L2NormFeatureEncoder;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceToInstanceConverter;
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
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SVM type specific. Using for classification and extraction.
 * Converter from FStorm feature format to LibLinear format.<br>
 * Input: single list of feature files or folder with them<br>
 * Output: the same list but in LibLinear format
 */
@Deprecated
public class ConvertJSON2LibLinearAnnotator extends JCasAnnotator_ImplBase {

    private static Logger logger = LoggerFactory.getLogger(ConvertJSON2LibLinearAnnotator.class);

    /**
     * These names link the ConfigurationParameter annotations to the getDescription factories, so
     * a rename must change both together; no factory here sets featureSource.
     */
    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    public static final String PARAM_PREFERRED_CLASS_ORDER_JSON = "preferredClassOrderJson";
    public static final String PARAM_FEATURE_SOURCE = "featureSource";
    public static final String PARAM_L2_NORM_FILE = "l2NormFile";

    //specifies the directory containing the JSON LINES files which contains instances written as JSON object in a line
    @ConfigurationParameter(name = PARAM_MODEL_FOLDER)
    private String modelFolder;

    //optional: specifies default order of classes to train model
    //usually used for semi-supervised training algorithm
    @ConfigurationParameter(name = PARAM_PREFERRED_CLASS_ORDER_JSON, mandatory = false,
            description = "preferred class orders as JSON (list of lists)")
    protected String preferredClassOrderJson;

    //optional: single file with feature paths to convert or folder
    @ConfigurationParameter(name = PARAM_FEATURE_SOURCE, mandatory = false,
            description = "optional feature source (file or folder), if not defined - use file in model folder")
    private String featureSource;

    /**
     * Used only when it is non-empty and names an existing regular file; otherwise the encoder the
     * writer sets up itself is kept.
     */
    @ConfigurationParameter(name = PARAM_L2_NORM_FILE, mandatory = false)
    private String l2NormFile;

    /**
     * Sets only the model folder, so the class order and L2-norm file stay unset and
     * unified.training in that folder is converted.
     */
    public static AnalysisEngineDescription getDescription(String modelFolder) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(ConvertJSON2LibLinearAnnotator.class,
                PARAM_MODEL_FOLDER, modelFolder);
    }

    public static AnalysisEngineDescription getDescription(String modelFolder, String preferredClassOrderJson) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(ConvertJSON2LibLinearAnnotator.class,
                PARAM_MODEL_FOLDER, modelFolder,
                PARAM_PREFERRED_CLASS_ORDER_JSON, preferredClassOrderJson);
    }

    public static AnalysisEngineDescription getDescription(String modelFolder, String preferredClassOrderJson, String l2NormFile) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(ConvertJSON2LibLinearAnnotator.class,
                PARAM_MODEL_FOLDER, modelFolder,
                PARAM_PREFERRED_CLASS_ORDER_JSON, preferredClassOrderJson,
                PARAM_L2_NORM_FILE, l2NormFile);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        logger.info("features folder : {}", modelFolder);
        // A model folder that names a file is replaced by its parent, e.g. "/m/model.jar" writes
        // output into "/m".
        File outputDir = new File(modelFolder);
        if (outputDir.isFile()) {
            outputDir = outputDir.getParentFile();
        }

        File featurePaths;
        boolean featurePathsInFile;
        // A configured source is a list file or a folder of feature files; without one, the single
        // unified.training file in the output folder is converted directly.
        if (featureSource != null) {
            featurePaths = new File(featureSource);
            featurePathsInFile = true;
        } else {
            featurePaths = new File(outputDir, "unified.training");
            featurePathsInFile = false;
        }
        long startTime = System.currentTimeMillis();
        convert(outputDir, featurePaths, featurePathsInFile);
        long time = System.currentTimeMillis() - startTime;
        logger.info("conversion time: {} (ms)", time);
    }

    /**
     * featurePathsInFile tells whether featurePaths lists feature files (true) or is itself the
     * one feature file (false).
     */
    public void convert(File outputDir, File featurePaths, boolean featurePathsInFile) throws AnalysisEngineProcessException {
        final UnifiedInstanceToInstanceConverter converter = new UnifiedInstanceToInstanceConverter();
        try {
            List<Path> files;

            if (featurePathsInFile) {
                files = readFeaturePaths(featurePaths);
            } else {
                files = Collections.singletonList(featurePaths.toPath());
            }
            // The writer is built only after the paths are resolved, so a failing path list stops
            // before any writer exists.
            DataWriter<String> dataWriter = createDataWriter(outputDir);
            for (Path file : files) {
                convertFeatureFile(file, converter, dataWriter);
            }

            // finish runs once, after all files; any exception skips it and is wrapped as an
            // AnalysisEngineProcessException.
            dataWriter.finish();
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * Recursive: a non-JSON line is opened as another feature file with Paths.get, so a relative
     * path resolves against the working directory.
     */
    private void convertFeatureFile(Path file, UnifiedInstanceToInstanceConverter converter, DataWriter<String> dataWriter) throws Exception {
        try (BufferedReader reader = FeatureFileUtils.createReader(file)) {
            reader.lines().forEach(l -> {
                try {
                    if (l.startsWith("{")) {
                        Optional<Instance<String>> instance = converter.convert(l);
                        if (instance.isPresent()) {
                            dataWriter.write(instance.get());
                        }
                    } else {
                        convertFeatureFile(Paths.get(l), converter, dataWriter);
                    }
                } catch (Exception e) {
                    // The first failing line stops this file and every enclosing one, since the
                    // unchecked exception leaves forEach; each nesting level catches, logs and
                    // wraps it again, so one failure is logged once per level.
                    logger.error("Error during converting and saving feature. Feature file: " + file.toString(), e);
                    //cannot streams be able to throw checked exception - so just throw unchecked exception
                    throw new SdkException(e);
                }
            });
        }
    }

    /**
     * Creates data writer
     *
     * @param outputDir output dir
     * @return built data writer
     * @throws IOException when input file or output directory cannot be read or written
     */
    protected DataWriter<String> createDataWriter(File outputDir) throws IOException {
        return createDataWriter(outputDir, preferredClassOrderJson);
    }

    /**
     * Creates data writer
     *
     * @param outputDir                 output dir
     * @param preferredClassOrdererJson orderer for classes
     * @return built data writer
     * @throws FileNotFoundException when training data file cannot be created
     */
    protected LibLinearOutcomeDataWriter createDataWriter(File outputDir, String preferredClassOrdererJson) throws FileNotFoundException {

        // The class order JSON is passed straight to the writer, where a null value leaves the
        // default outcome encoding.
        LibLinearOutcomeDataWriter writer = new LibLinearOutcomeDataWriter(outputDir, preferredClassOrdererJson);

        if (StringUtils.isNotEmpty(l2NormFile) && Files.isRegularFile(Paths.get(l2NormFile))) {
            writer.setFeaturesEncoder(new L2NormFeatureEncoder(Paths.get(l2NormFile)));
        }

        return writer;
    }

    /**
     * A file is read as one path per line; a folder gives its direct entries only, hidden ones
     * included, without descending into subfolders.
     */
    private static List<Path> readFeaturePaths(File input) throws IOException {
        if (input.isFile()) {
            try (Stream<String> lines = Files.lines(input.toPath())) {
                return lines.map(Paths::get).collect(Collectors.toList());
            }
        } else {
            try (Stream<Path> lines = Files.list(input.toPath())) {
                return lines.collect(Collectors.toList());
            }
        }
    }
}
