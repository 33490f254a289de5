/*
 * Runs a hypermodel over every file under an input folder and then computes statistics over the
 * results. run may swap in a grouped sub-model, clears earlier feature output and sets JVM-wide
 * system properties. It then extracts in parallel, computes statistics twice (raw and final
 * meta-data), writes model-info.json and invalidates the execution cache. Subclasses supply the
 * iterator that reads documents back for statistics, and may extend the calculator parameters or
 * the definition generator. threadsNumber is set in run before extraction reads it, so the private
 * steps are only valid when called through run.
 */
package com.dorsadex.automl.hypermodel.runner.processing;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.automl.pipeline.ExecutionCacheService;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.async.worker.execution.BaseModelExecutionService;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.statistics.CompositeStatisticsCalculator;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;
import com.dorsadex.vds.util.GroupingModelUtil;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProcessingRunner {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Relative to the output folder: the raw and final meta-data folders that each statistics pass
     * hands to the subclass iterator.
     */
    private static final String RAW_RESULT_META_DATA = "raw/meta-data";
    /**
     * Evaluated once when the class loads, so every run in the same JVM writes statistics, and the
     * copied feature-importance results, into the same timestamped folder name.
     */
    private static final String STATISTICS = "statistics_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd-yyyy_HH-mm-ss"));
    private static final String FINAL_META_DATA = "final/meta-data";
    private static final String PARAM_DATA_SET_PATH = "dataSetPath";
    private static final String PARAM_TRAIN_MODEL_PATH = "modelTrainPath";

    /**
     * Must be positive: it sizes the fixed thread pool, which rejects zero or less, and it divides
     * the file count when batches are formed.
     */
    private int threadsNumber;

    /**
     * Process documents from specified folder and calculate statistics
     */
    public void run(Hypermodel model, LocalExecutionConfiguration configuration) throws Exception {
        Path modelFolderPath = configuration.getTrainedModelDir();
        Path inputFolderPath = configuration.getInputDir();
        Path outputFolderPath = configuration.getOutputDir();
        Map<String, Object> configParameters = configuration.getParameters();
        // When set, the model is replaced by a new instance of the sub-model class built with its
        // no-argument constructor, and the model folder becomes <model>/<id>/output/model.
        String groupSubModelId = (String) configParameters.get("groupSubModelId");
        if (groupSubModelId != null) {
            model = (Hypermodel) GroupingModelUtil.getSubModelClass(model, modelFolderPath.toAbsolutePath().toString(), groupSubModelId)
                    .getDeclaredConstructor()
                    .newInstance();
            modelFolderPath = modelFolderPath.resolve(groupSubModelId)
                    .resolve("output")
                    .resolve("model");
        }

        // Clears feature output from an earlier run so that stale feature-importance results are
        // not copied into the statistics folder after extraction.
        FileUtils.deleteDirectory(outputFolderPath.resolve("features/").toFile());
        FileUtils.deleteDirectory(outputFolderPath.resolve("features-importance/").resolve("results").toFile());
        // executionProfile defaults to PRODUCTION here, but the extraction parameters force DEBUG
        // regardless of this setting.
        System.setProperty("executionProfile",
                configParameters.getOrDefault("executionProfile", ExecutionProfile.PRODUCTION).toString());
        System.setProperty("outputDir", outputFolderPath.toString());
        threadsNumber = configuration.getThreadsNumber();
        System.setProperty("enableFeatureImportanceExplanation", configParameters.getOrDefault("enableFeatureImportanceExplanation", Boolean.FALSE)
                .toString());
        // invokeAll inside extraction waits for every batch, so both statistics passes start only
        // after all files have been processed.
        extractAndPostProcessInParallel(model, configuration.getParameters(), modelFolderPath, inputFolderPath, outputFolderPath);
        // raw
        calculateStatistics(model, configuration.getParameters(), inputFolderPath, outputFolderPath.resolve(RAW_RESULT_META_DATA),
                outputFolderPath.resolve("raw/"));
        // final
        calculateStatistics(model, configuration.getParameters(), inputFolderPath, outputFolderPath.resolve(FINAL_META_DATA),
                outputFolderPath.resolve("final/"));
        writeModelInfo(model, inputFolderPath, modelFolderPath, outputFolderPath);
        ExecutionCacheService.getInstance().invalidate();
    }

    /**
     * Returns the documents for one statistics pass, built from the input folder and annotated
     * from the given meta-data folder.
     */
    protected abstract Iterator<Document> getDocumentIterator(Hypermodel model, Path input, Path extractMetaData, Path output);

    /**
     * Creates the timestamped statistics folder under output as a side effect; overrides should
     * call this and add their own entries.
     */
    protected Map<String, Object> getCalculatorParameters(Path output) {
        Path statisticsOutputPath = createAndGetStatisticsPath(output);
        Map<String, Object> contextParameters = new HashMap<>();
        contextParameters.put("outputDir", statisticsOutputPath.toAbsolutePath().toString());
        return contextParameters;
    }

    protected DocumentDefinitionGenerator createDocumentDefinitionGenerator(Path submodelsPath, Collection<String> submodelsIds) {
        return new DocumentDefinitionGenerator()
                .inputDir(submodelsPath.toString())
                .ensembleSubModelsIds(submodelsIds);
    }

    /**
     * Copies the parameters before adding hyperModelClass, so the caller's map is left unchanged.
     * Calculators come from the model's fixed configuration and run through one composite: init,
     * process per document, calculate, destroy. An SdkException on one document is logged and that
     * document skipped; any other exception ends the pass without calling destroy.
     */
    private void calculateStatistics(Hypermodel model, Map<String, Object> parameters,
                                     Path input, Path extractMetaData, Path output) {
        Iterator<Document> documents = getDocumentIterator(model, input, extractMetaData, output);
        Map<String, Object> params = new HashMap<>(parameters);
        params.put("hyperModelClass", model.getClass().getName());

        Map<String, Object> contextParameters = getCalculatorParameters(output);

        List<StatisticsCalculator> calculators = model.getFixedConfigurationData(params).getStatisticsCalculators();
        CompositeStatisticsCalculator compositeCalculator = new CompositeStatisticsCalculator(calculators);
        compositeCalculator.init(contextParameters);

        while (documents.hasNext()) {
            try {
                // The iterator must yield AutoMLDocument instances; any other type throws
                // ClassCastException, which the catch below does not handle.
                AutoMLDocument document = (AutoMLDocument) documents.next();
                document.setMode(new DocumentMode()
                        .readOnly(true)
                        .showGoldElements(true));
                compositeCalculator.process(document);
            } catch (SdkException e) {
                logger.error("Error calculating statistics for document.", e);
            }
        }

        compositeCalculator.calculate();
        compositeCalculator.destroy();
    }

    private void extractAndPostProcessInParallel(Hypermodel model, Map<String, Object> parameters,
                                                 Path modelPath, Path input, Path output) throws Exception {
        if (!output.toFile().exists()) {
            Files.createDirectories(output);
        }

        Map<String, Object> params = new HashMap<>(parameters);
        params.put("hyperModelClass", model.getClass().getName());
        // Overrides any executionProfile from the configuration, so extraction always runs in
        // DEBUG.
        params.put("executionProfile", ExecutionProfile.DEBUG);
        params.put("outputFolder", output);

        // Sub-models sit beside the input folder: an input of /data/in resolves to
        // /data/submodels.
        Path submodelsPath = input.toAbsolutePath().getParent().resolve("submodels");
        // The IDs arrive as a JSON string; when absent, the JSON of an empty list is used, so the
        // cast below gets an empty collection.
        String ensembleSubModelsIds = (String) parameters.getOrDefault("ensembleSubModelsIds",
                JsonSerializationUtil.writeObjectToString(Collections.emptyList()));

        Collection<String> submodelsIds = (Collection<String>) JsonSerializationUtil.readObjectFromString(ensembleSubModelsIds);

        DocumentDefinitionGenerator generator = createDocumentDefinitionGenerator(submodelsPath, submodelsIds);
        generator.initialize();
        List<Path> files = readFilesFromFolder(input);
        ExecutorService executor = Executors.newFixedThreadPool(threadsNumber,
                new ThreadFactoryBuilder().build());
        // Integer division sets the batch size. With 10 files and 4 threads it is 2, giving 5
        // batches and 5 processors, of which the pool runs 4 at a time. With 3 files it is 0, so
        // the whole list becomes one batch.
        int batchSize = files.size() / threadsNumber;
        List<ExtractionProcessorData> processors = new ArrayList<>();
        // partition size must be positive, also for an empty input folder
        for (List<Path> paths : ListUtils.partition(files, batchSize == 0 ? Math.max(files.size(), 1) : batchSize)) {
            // One processor per batch, so no processor is shared between threads, while the single
            // generator is shared by all of them.
            ExtractionDocumentProcessor processor =
                    BaseModelExecutionService.createAndInitDocumentProcessor(model, modelPath, params);
            processors.add(new ExtractionProcessorData(processor, paths));
        }

        // Blocks until every batch finishes. Per-file exceptions are logged inside the task, so
        // one bad file does not stop the rest of its batch.
        executor.invokeAll(processors.stream()
                .map(processorData -> (Callable<Object>) () -> {
                    ExtractionDocumentProcessor documentProcessor = processorData.getProcessor();
                    processorData.getBatch().forEach(file -> {
                        try {
                            logger.info("Processing file: {}", file);
                            documentProcessor.process(generator.prepareDocumentDefinition(file));
                        } catch (Exception exception) {
                            logger.error("Error processing file: " + file, exception);
                        }
                    });
                    return null;
                })
                .collect(Collectors.toList()));
        // Destroys processors only after all batches have completed, since each was used by its
        // worker until then.
        processors.forEach(p -> LifecycleEventExecutor.getInstance().executeDestroy(p.getProcessor()));
        executor.shutdown();
        try {
            // All tasks are already done, so this wait mostly lets idle pool threads stop; after
            // one second they are interrupted.
            if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            executor.shutdownNow();
        }

        copyExplanationResultIfPresent(output);
    }

    /**
     * Copies features-importance/results into features-importance/statistics_<timestamp> when it
     * exists; an IOException is rethrown as SdkException.
     */
    private void copyExplanationResultIfPresent(Path output) {
        File featureImportanceFolder = output.resolve("features-importance/").resolve("results").toFile();
        if (featureImportanceFolder.exists()) {
            try {
                FileUtils.copyDirectory(featureImportanceFolder, output.resolve("features-importance/").resolve(STATISTICS).toFile());
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    /**
     * createDirectories does nothing when the folder already exists, so the raw and final passes
     * can each call this safely.
     */
    private Path createAndGetStatisticsPath(Path output) {
        Path statisticsOutputPath = output.resolve(STATISTICS);
        try {
            Files.createDirectories(statisticsOutputPath);
        } catch (IOException e) {
            throw new SdkException("Error creating output path: " + output, e);
        }
        return statisticsOutputPath;
    }

    /**
     * Walks the folder recursively, so files in nested subfolders are included; directories are
     * dropped, and the stream is closed by try-with-resources.
     */
    private List<Path> readFilesFromFolder(Path input) throws IOException {
        try (Stream<Path> filePaths = Files.walk(input)) {
            return filePaths
                    .filter(p -> p.toFile().isFile())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Records the model folder actually used, which is the sub-model path when groupSubModelId was
     * set. A write failure only logs a warning and does not fail the run.
     */
    private void writeModelInfo(Hypermodel model, Path inputFolderPath, Path modelFolderPath, Path outputFolderPath) {
        Map<String, Object> modelInfo = new HashMap<>(model.getModelDescriptionAsMap());
        modelInfo.put(PARAM_TRAIN_MODEL_PATH, modelFolderPath.toString());
        modelInfo.put(PARAM_DATA_SET_PATH, inputFolderPath.toString());

        File outputFile = outputFolderPath.resolve("model-info.json").toFile();
        try {
            FileUtils.write(outputFile, GsonUtils.GSON.toJson(modelInfo), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Model information can not be stored to file={}", outputFile);
        }
    }

    /**
     * Pairs one processor with the file batch it alone processes.
     */
    private static class ExtractionProcessorData {
        private final ExtractionDocumentProcessor processor;
        private final List<Path> batch;

        private ExtractionProcessorData(ExtractionDocumentProcessor processor, List<Path> batch) {
            this.processor = processor;
            this.batch = batch;
        }

        private List<Path> getBatch() {
            return batch;
        }

        private ExtractionDocumentProcessor getProcessor() {
            return processor;
        }
    }
}
