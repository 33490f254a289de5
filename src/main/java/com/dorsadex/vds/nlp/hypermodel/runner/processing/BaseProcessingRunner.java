/*
 * Provides the template for running a trained model locally over a folder of documents. run
 * resolves the field list, then runs a multi-threaded UIMA pipeline that extracts with the model's
 * pipeline-AE descriptor, writes final meta-data and saves results under the output folder, and
 * publishes the raw meta-data path as LOCAL_META_DATA_PATH. It then calculates statistics twice,
 * once from the raw meta-data and once from the final meta-data. Subclasses supply the meta-data
 * writer, the results saver and the document iterator, and the fields read once per run are shared
 * with the statistics calculators.
 */
package com.dorsadex.vds.nlp.hypermodel.runner.processing;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.pipeline.util.PipelineUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.run.ExtractionCollectionReader;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.mesos.CpePipeline;
import com.dorsadex.vds.nlp.hypermodel.runner.ModelRunner;
import com.dorsadex.vds.nlp.hypermodel.util.PathUtils;
import com.dorsadex.vds.nlp.statistics.CompositeStatisticsCalculator;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.util.AnswerInfoConversionUtils;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.factory.AggregateBuilder;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProcessingRunner {

    private final static Logger logger = LoggerFactory.getLogger(ModelRunner.class);

    protected static final String RAW_RESULT = "raw/results";
    protected static final String RAW_RESULT_META_DATA = "raw/meta-data";
    /**
     * This value is evaluated once when the class initializes, so every statistics folder created
     * in this JVM carries the same time suffix; the raw and final passes stay apart through their
     * parent folders.
     */
    protected static final String STATISTICS = "statistics_" + DateTimeFormatter.ofPattern("MM-dd-yyyy_HH-mm-ss").format(LocalDateTime.now());
    @Deprecated
    public static final String ANSWERS_JSON = "answers.json";
    protected static final String FINAL_RESULT = "final/results";
    protected static final String FINAL_META_DATA = "final/meta-data";
    public static final String FIELDS_JSON = "fields.json";

    /**
     * Set by readFields and handed to the statistics calculators; it stays unchanged when no
     * fields are configured and neither fields.json nor answers.json exists.
     */
    protected List<FieldInfo> fields;

    /**
     * Copied from the configuration in run before the pipeline that uses it as its thread count
     * starts.
     */
    private int threadsNumber;

    protected abstract
    AnalysisEngineDescription getMetaDataWriterDescriptor(String outputFolderPath) throws ResourceInitializationException;

    protected abstract
    Iterator<Document> getDocumentIterator(Hypermodel model, Path input, Path extractMetaData, Path output);

    protected abstract
    AnalysisEngineDescription getExecutionResultsSaveAnnotatorDescriptor(String outputFolderPath) throws ResourceInitializationException;

    public void run(Hypermodel model, LocalExecutionConfiguration configuration) throws Exception {
        Path modelFolderPath = configuration.getTrainedModelDir();
        Path inputFolderPath = configuration.getInputDir();
        Path outputFolderPath = configuration.getOutputDir();

        // Caching of raw results is on unless the useLocalCache parameter turns it off.
        boolean useLocalCache = ParameterConvertionUtils.getAsBoolean(configuration.getParameters().get("useLocalCache"), true);

        // Fields must be read first because both statistics passes give them to the calculators.
        readFields(configuration);

        threadsNumber = configuration.getThreadsNumber();

        extractAndPostProcessInParallel(
                modelFolderPath,
                inputFolderPath,
                outputFolderPath,
                useLocalCache
        );

        // Raw meta-data is evaluated into raw/ and final meta-data into final/, and each pass gets
        // its own statistics folder.
        calculateStatistics(model, inputFolderPath, outputFolderPath.resolve(RAW_RESULT_META_DATA), outputFolderPath.resolve("raw/"));
        calculateStatistics(model, inputFolderPath, outputFolderPath.resolve(FINAL_META_DATA), outputFolderPath.resolve("final/"));
    }

    /**
     * Builds the calculators from the model's fixed configuration, keyed only by the hypermodel
     * class name. It then feeds them every document from the subclass iterator in read-only mode
     * with gold elements shown.
     */
    protected void calculateStatistics(Hypermodel model, Path input, Path extractMetaData, Path output) {
        Iterator<Document> documents = getDocumentIterator(model, input, extractMetaData, output);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("hyperModelClass", model.getClass().getName());

        List<StatisticsCalculator> calculators = model.getFixedConfigurationData(parameters).getStatisticsCalculators();

        CompositeStatisticsCalculator compositeCalculator = new CompositeStatisticsCalculator(calculators);

        Map<String, Object> contextParameters = new HashMap<>();
        Path statisticsOutputPath = output.resolve(STATISTICS);

        try {
            // createDirectories also creates missing parents and does nothing if the folder
            // already exists.
            Files.createDirectories(statisticsOutputPath);
        } catch (IOException e) {
            throw new SdkException("Error creating output path: " + output, e);
        }

        contextParameters.put("outputDir", statisticsOutputPath.toAbsolutePath().toString());
        contextParameters.put("fields", fields);

        compositeCalculator.init(contextParameters);

        while (documents.hasNext()) {
            try {
                // The cast requires the subclass iterator to yield UimaDocument instances, and a
                // ClassCastException is not caught here, so it ends the pass.
                UimaDocument document = (UimaDocument) documents.next();

                DocumentMode mode = new DocumentMode().readOnly(true).showGoldElements(true);
                document.setMode(mode);

                compositeCalculator.process(document);
            } catch (SdkException e) {
                logger.error("Error calculating statistics for document.", e);
            }
        }

        // Results are calculated once, after the last document.
        compositeCalculator.calculate();
        compositeCalculator.destroy();
    }

    private void extractAndPostProcessInParallel(Path modelPath,
                                                 Path input,
                                                 Path output,
                                                 boolean useLocalCache) throws Exception {
        // The log folder property points at output/logs and is set before the pipeline is built.
        System.setProperty("WORKFLOW_LOG_FOLDER", output.resolve("logs").toAbsolutePath().toString());
        if (Files.notExists(output)) {
            Files.createDirectories(output);
        }

        AnalysisEngineDescription aed = createExtractionPipelineDescription(modelPath, output, useLocalCache);

        CollectionReaderDescription collectionReaderDescription = ExtractionCollectionReader.getDescriptionFromDirectory(
                input.toAbsolutePath().toString(),
                output.toAbsolutePath().toString());

        CpePipeline.runPipeline(collectionReaderDescription, threadsNumber, new AnalysisEngineDescription[]{aed});
    }

    /**
     * Engines are added in this order: extraction, then the meta-data writer aimed at
     * final/meta-data, then the results saver given the output root.
     */
    private AnalysisEngineDescription createExtractionPipelineDescription(Path workingDir,
                                                                          Path output,
                                                                          boolean localCache)
            throws Exception {
        AggregateBuilder pipeline = new AggregateBuilder();

        Map<String, String> parameters = new HashMap<>();
        // The trained model folder, given a trailing slash, serves as the working directory, and
        // createExtractionAnalysisEngineDescription looks up pipeline-AE inside it.
        parameters.put("workingDir", PathUtils.escapeBackslashes(workingDir.toAbsolutePath().toString() + "/"));

        String cacheDir = "";
        // With caching on, the cache directory is output/raw/results; otherwise the parameter is
        // left empty.
        if (localCache) {
            cacheDir = output.resolve(RAW_RESULT).toAbsolutePath().toString();
        }
        parameters.put("localCacheDir", PathUtils.escapeBackslashes(cacheDir));

        // This is published as a property rather than passed as a parameter, and the raw
        // statistics pass in run later reads the same raw/meta-data folder.
        System.setProperty("LOCAL_META_DATA_PATH", PathUtils.escapeBackslashes(output.resolve(RAW_RESULT_META_DATA).toAbsolutePath().toString()));

        pipeline.add(
                "Extract pipeline",
                createExtractionAnalysisEngineDescription(parameters));

        pipeline.add(
                "Save meta-data",
                getMetaDataWriterDescriptor(PathUtils.escapeBackslashes(output.resolve(FINAL_META_DATA).toAbsolutePath().toString()))
        );

        pipeline.add(
                "Save results pipeline",
                getExecutionResultsSaveAnnotatorDescriptor(PathUtils.escapeBackslashes(output.toAbsolutePath().toString()))
        );

        return pipeline.createAggregateDescription();
    }

    private AnalysisEngineDescription createExtractionAnalysisEngineDescription(Map<String, String> parameters)
            throws Exception {
        String descriptor = Paths.get(parameters.get("workingDir"), "pipeline-AE").toAbsolutePath().toString();
        return PipelineUtils.createEngineDescriptionWithPreprocess(descriptor, parameters);
    }

    /**
     * Fields are taken in this order of precedence: from the configuration (wrapped for IE and
     * rejected if the result is empty), else from fields.json in the model folder, else from the
     * legacy answers.json converted to fields. Both files store a quoted, escaped JSON string, so
     * one outer pair of quotes is stripped and Java escapes are undone before parsing.
     */
    protected void readFields(LocalExecutionConfiguration configuration) throws IOException {
        if (configuration.getFields() != null) {
            fields = FieldInfoUtils.wrapIntoIE(configuration.getFields());
            if (fields.isEmpty()) {
                throw new IllegalArgumentException("Empty list of FiledInfo was provided for execution!");
            }
        } else {
            Path fieldsPath = configuration.getTrainedModelDir().resolve(FIELDS_JSON);

            if (Files.exists(fieldsPath)) {
                String fieldsString = FileUtils.readFileToString(fieldsPath.toFile(), Charsets.UTF_8);
                fields = FieldInfoJsonUtils.fromJson(StringEscapeUtils.unescapeJava(fieldsString.replaceAll("^\"|\"$", "")));
            } else {
                Path answersPath = configuration.getTrainedModelDir().resolve(ANSWERS_JSON);
                if (Files.exists(answersPath)) {
                    String answersString = FileUtils.readFileToString(answersPath.toFile(), Charsets.UTF_8);
                    String answersJson = StringEscapeUtils.unescapeJava(answersString.replaceAll("^\"|\"$", ""));
                    // answers.json is first converted to fields JSON and then parsed with the
                    // field list type.
                    fields = GsonUtils.GSON.fromJson(AnswerInfoConversionUtils.answersJsonToFieldsJson(answersJson), FieldInfoJsonUtils.FIELD_LIST_TYPE);
                }
            }
        }
    }
}
