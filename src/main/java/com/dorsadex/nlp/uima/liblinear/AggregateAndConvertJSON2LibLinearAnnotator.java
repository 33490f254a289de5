package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceToInstanceConverter;
import com.dorsadex.nlp.uima.feature.normalize.FeatureNormalizationUtil;
import com.dorsadex.nlp.uima.feature.normalize.NormalizationData;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter from FStorm feature format to LibLinear format.<br>
 * Input: list of feature files or folder with them. Feature file can be in JSON or JSON LINES format<br>
 * Output: single file in LibLinear format and class-to-index mapping
 */
public class AggregateAndConvertJSON2LibLinearAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Lines that start with "{" are instances and any other line is a path to another feature
     * file, so file lists may nest.
     */
    private static Logger logger = LoggerFactory.getLogger(AggregateAndConvertJSON2LibLinearAnnotator.class);

    public static final String PARAM_INPUT_FILES_DIR = "inputFilesDir";
    public static final String PARAM_MODEL_DIR = "modelDir";
    public static final String PARAM_PREFERRED_CLASS_ORDER_JSON = "preferredClassOrderJson";
    public static final String PARAM_REBALANCE_TRAINING_SET = "rebalanceTrainingSet";
    public static final String PARAM_NORMALIZE_FEATURES = "normalizeFeatures";
    public static final String PARAM_RESAMPLE_CONFIG = "resampleConfig";

    //specifies the directory (or JSON LINES file with list of file names) containing the JSON LINES files which contains instances written as JSON object in a line
    @ConfigurationParameter(name = PARAM_INPUT_FILES_DIR)
    private String inputFilesDir;

    //output dir: folder to save training data, file names unified in liblinear format to use liblinear-learn.|JAR directly
    @ConfigurationParameter(name = PARAM_MODEL_DIR)
    private String modelDir;

    //optional: specifies default order of classes to train model
    //usually used for semi-supervised training algorithm
    @ConfigurationParameter(name = PARAM_PREFERRED_CLASS_ORDER_JSON, mandatory = false,
            description = "preferred class orders as JSON (list of lists)")
    private String preferredClassOrderJson;

    //optional: rebalance ModelDir after aggregation and conversion
    @ConfigurationParameter(name = PARAM_REBALANCE_TRAINING_SET, mandatory = false, defaultValue = "false")
    private boolean rebalanceTrainingSet;

    //optional: rebalance options
    @ConfigurationParameter(name = PARAM_RESAMPLE_CONFIG, mandatory = false, defaultValue = "null")
    private String rebalanceConfigJson;

    //optional: normalize features if true
    @ConfigurationParameter(name = PARAM_NORMALIZE_FEATURES, mandatory = false, defaultValue = "false")
    private boolean normalizeFeatures;

    /**
     * Sets only the output and input locations. Rebalancing and normalization keep their default
     * of false, and no class order is set.
     */
    public static AnalysisEngineDescription getDescription(
            String modelDir,
            String featuresFilesListFile
    ) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(AggregateAndConvertJSON2LibLinearAnnotator.class,
                PARAM_MODEL_DIR, modelDir,
                PARAM_INPUT_FILES_DIR, featuresFilesListFile);
    }

    public static AnalysisEngineDescription getDescription(
            String modelDir,
            String featuresFilesListFile,
            String preferredClassOrderJson
    ) throws ResourceInitializationException {
        // Turns rebalancing and normalization off and passes a null resample config, which is
        // still serialized to JSON.
        return getDescription(modelDir, featuresFilesListFile, preferredClassOrderJson, false, null, false);
    }

    public static AnalysisEngineDescription getDescription(
            String modelDir,
            String featuresFilesListFile,
            String preferredClassOrderJson,
            boolean rebalanceTrainingSet,
            ResampleConfiguration resampleConfig,
            boolean normalizeFeatures
    ) throws ResourceInitializationException {
        try {
            // The ResampleConfiguration goes in as JSON text because the parameter is a String.
            // rebalanceTrainingData reads it back from that text.
            return AnalysisEngineFactory.createEngineDescription(AggregateAndConvertJSON2LibLinearAnnotator.class,
                    PARAM_MODEL_DIR, modelDir,
                    PARAM_INPUT_FILES_DIR, featuresFilesListFile,
                    PARAM_PREFERRED_CLASS_ORDER_JSON, preferredClassOrderJson,
                    PARAM_REBALANCE_TRAINING_SET, rebalanceTrainingSet,
                    PARAM_NORMALIZE_FEATURES, normalizeFeatures,
                    PARAM_RESAMPLE_CONFIG, JsonSerializationUtil.writeObjectToString(resampleConfig));
        } catch (IOException e) {
            // A serialization failure is reported as a ResourceInitializationException, so callers
            // handle one exception type.
            throw new ResourceInitializationException(e);
        }
    }


    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        logger.info("Start aggregate and convert. Source: {}", modelDir);
        File outputDir = new File(modelDir);
        // If modelDir names a file, output goes to its parent folder. Normalization data and
        // rebalancing use that folder too.
        if (outputDir.isFile()) {
            outputDir = outputDir.getParentFile();
        }
        if (!outputDir.exists()) {
            // The output folder must exist before the data writer opens its training file in it.
            outputDir.mkdirs();
        }
        long startTime = System.currentTimeMillis();
        // Normalization statistics are built from all inputs before any instance is converted,
        // because each instance is normalized as it is written. Null turns normalization off in
        // convert.
        NormalizationData fni = normalizeFeatures ? buildNormalizationData(inputFilesDir, outputDir.getPath()) : null;
        convert(outputDir, fni);
        long time = System.currentTimeMillis() - startTime;
        logger.info("Aggregation and conversion time: {} (ms)", time);

        //optional step: rebalance ModelDir after conversion
        if (rebalanceTrainingSet) {
            // Runs only after convert has finished, because it reads the completed
            // training-data.liblinear from the output folder.
            rebalanceTrainingData(outputDir);
        }
    }

    /**
     * Builds normalization data
     *
     * @param inputFilesDir input files dir
     * @param outputDir     output dir
     * @return normalization data
     * @throws AnalysisEngineProcessException
     */
    private static NormalizationData buildNormalizationData(String inputFilesDir, String outputDir) throws AnalysisEngineProcessException {
        try {
            NormalizationData data = FeatureNormalizationUtil.buildFeatureNormalizationInfo(inputFilesDir);
            // The data is narrowed with the range 0 to 1 before it is saved, so the saved file
            // matches what conversion uses.
            data.retainOnlyOutsideRange(0d, 1d);
            data.writeToFile(Paths.get(outputDir, "features_normalization.data"));
            return data;
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * Aggregates and converts the features files into single output in LibLinear format.
     *
     * @param outputDir             output dir
     * @param normalizationWorkFile normalization data, or null to skip normalization
     * @throws AnalysisEngineProcessException
     */
    public void convert(File outputDir, NormalizationData normalizationWorkFile) throws AnalysisEngineProcessException {
        final UnifiedInstanceToInstanceConverter converter = new UnifiedInstanceToInstanceConverter();
        try {
            DataWriter<String> dataWriter = createDataWriter(outputDir);

            Collection<File> inputFiles = listInputFiles();
            for (File inputFile : inputFiles) {
                convertFile(inputFile, normalizationWorkFile, converter, dataWriter);
            }

            // Called once, after every input file has been written. If an IOException is thrown
            // earlier, this call is skipped.
            dataWriter.finish();
        } catch (IOException e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    private void convertFile(File file, NormalizationData normalizationWorkFile, UnifiedInstanceToInstanceConverter converter, DataWriter<String> dataWriter) throws IOException {
        try (BufferedReader reader = FeatureFileUtils.createReader(file.toPath())) {
            // Every line is handled by convertAndWriteLine. Path lines come back here recursively.
            reader.lines().forEach(line -> convertAndWriteLine(line, normalizationWorkFile, converter, dataWriter));
        }
    }

    private void convertAndWriteLine(String line, NormalizationData normalizationWorkFile, UnifiedInstanceToInstanceConverter converter, DataWriter<String> dataWriter) {
        if (isJsonLine(line)) {
            try {
                Optional<Instance<String>> instance = converter.convert(line);
                if (instance.isPresent()) {
                    // Normalization changes the instance's feature list in place, before it is
                    // written.
                    if (normalizationWorkFile != null)
                        normalizationWorkFile.normalize(instance.get().getFeatures());
                    dataWriter.write(instance.get());
                }
            } catch (Exception e) {
                // A failing instance is logged and skipped, and conversion goes on with the next
                // line.
                logger.error("Error during writing instance.", e);
            }
        } else {
            try {
                convertFile(new File(line), normalizationWorkFile, converter, dataWriter);
            } catch (IOException e) {
                // An unreadable nested file is logged and skipped without stopping the remaining
                // input.
                logger.error(new StringBuilder("Error during converting ").append(line).toString(), e);
            }
        }
    }

    private static boolean isJsonLine(String line) {
        // Only the first character is checked. An empty line, or a JSON line with leading
        // whitespace, is treated as a file path.
        return line.startsWith("{");
    }

    protected DataWriter<String> createDataWriter(File file) throws IOException {
        // Subclasses can override this to write another format.
        return new LibLinearOutcomeDataWriter(file, preferredClassOrderJson);
    }

    private Collection<File> listInputFiles() throws IOException {
        File inputFile = new File(inputFilesDir);
        if (inputFile.isDirectory()) {
            // For a folder, only visible files directly inside it are taken. FalseFileFilter stops
            // descent into subfolders.
            return FileUtils.listFiles(inputFile, HiddenFileFilter.VISIBLE, FalseFileFilter.INSTANCE);
        } else {
            // Otherwise the input is a UTF-8 text file with one feature-file path per line.
            return FileUtils
                    .readLines(inputFile, StandardCharsets.UTF_8)
                    .stream()
                    .map(File::new)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Rebalances converted input data.
     *
     * @param outputDir     the folder convert wrote training-data.liblinear to
     * @throws AnalysisEngineProcessException
     */
    private void rebalanceTrainingData(File outputDir) throws AnalysisEngineProcessException {
        try {
            logger.info("Start rebalancing training set.");
            long startTime = System.currentTimeMillis();
            ResampleConfiguration config = JsonSerializationUtil.readObjectFromString(rebalanceConfigJson);
            BaseBalancer balancer = config != null ? new LibLinearBalancer(config) : new LibLinearBalancer();
            // For now - we rebalance and then overwrite training file. Thus we keep copy of file to different place
            // Here we should use "training-data.liblinear" without suffix
            Path unbalancedPath = outputDir.toPath().resolve("training-data.liblinear").toAbsolutePath();
            // The unbalanced file is copied aside first because balancing overwrites it in place.
            // A copy left from an earlier run is replaced.
            Files.copy(unbalancedPath, unbalancedPath.resolveSibling("training-data.liblinear-unbalanced"),
                    StandardCopyOption.REPLACE_EXISTING);
            // Source and target are the same path, so the balanced data replaces the converted
            // file.
            balancer.balance(unbalancedPath.toString(), unbalancedPath.toString());
            long time = System.currentTimeMillis() - startTime;
            logger.info("Aggregate and conversion time: {} (ms)", time);
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

}
