/*
 * Extracts fields by running one sub-pipeline per configured field on a shared fixed thread pool,
 * then merging their output documents into one. init must run before process. It drops fields
 * whose model folder is missing, creates the pool, takes the parser and builds a cached pipeline
 * generator per remaining field. Each process task picks a PerPageExecutor when per-page
 * extraction is on and the content has more than one page tag, and a DocumentExecutor otherwise.
 * The first document to finish becomes the base, and the fields, field infos and attributes of the
 * others are copied into it. destroy releases the generators and stops the pool.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.DocumentExecutor;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.PerPageExecutor;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.PipelineExecutor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.processor.AutoMLDocumentProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoML composite processor for Extraction IE Model.
 * <p>
 * Executes "sub" pipelines in parallel. The number of threads is configurable (see {@link #PARAM_NUM_OF_THREADS}).
 */
public class IeCompositeProcessor implements AutoMLDocumentProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * The reluctant .+? matches from "<page" to the nearest following "</page>", and DOTALL lets a
     * page span line breaks.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(<page(.+?)</page>)", Pattern.DOTALL);
    public static final String PARAM_NUM_OF_THREADS = "numOfThreads";
    public static final String PARAM_PER_PAGE_EXTRACTION = "perPageExtraction";
    protected final ConfigurationData configurationData;
    protected final Path modelsFolder;
    /**
     * Not final, because filterFields removes entries from this list in place; the list handed to
     * the builder is therefore modified and must support Iterator.remove.
     */
    protected List<FieldInfo> fields;
    protected final boolean enableFeatureImportance;
    protected final Integer featureImportanceCount;
    private final int numOfThreads;
    private final boolean perPageExtraction;
    private ExecutorService executorService;
    protected AutoMLDocumentParser parser;

    /**
     * Keyed by FieldInfo equality. init fills it for every kept field, so later lookups from
     * worker threads normally find an existing generator.
     */
    private final Map<FieldInfo, IeSubModelPipelineGenerator> fieldToPipelineGeneratorCache = new HashMap<>();

    protected IeCompositeProcessor(Builder builder) {
        this.modelsFolder = builder.modelsFolder;
        this.fields = builder.fields;
        this.numOfThreads = builder.numOfThreads;
        this.perPageExtraction = builder.perPageExtraction;
        this.configurationData = builder.configurationData;
        this.enableFeatureImportance = builder.enableFeatureImportance;
        this.featureImportanceCount = builder.featureImportanceCount;
    }

    /**
     * Initializes executor for sub-pipelines
     */
    @OnInit
    public void init() {
        // Filtering must come before the cache is filled, so generators are built only for fields
        // whose model folder exists.
        filterFields();
        executorService = initExecutorService();
        parser = configurationData.getAutoMlParser();
        initPipelineGeneratorsCache();
    }

    /**
     * Processes the document. Results per sub-composite-pipeline are stored in {@link Future} and aggregated later.
     * Sub-pipelines are executed in parallel. See {@link #PARAM_NUM_OF_THREADS}.
     *
     * @param documentDefinition a content (file abstraction)
     * @return domain document
     */
    @Override
    public Document process(DocumentDefinition documentDefinition) {
        // The completion service hands back futures in the order tasks finish, not the order they
        // were submitted.
        ExecutorCompletionService<Document> taskCompletionService = new ExecutorCompletionService<>(executorService);

        // One task per field; the futures list is used only to know how many results to take.
        List<Future<Document>> futures = fields.stream()
                .map(fieldInfo -> taskCompletionService.submit(() -> extract(fieldInfo, documentDefinition)))
                .collect(Collectors.toList());

        Document aggregatedDocument = null;
        List<Field> extractedFields = new ArrayList<>();
        List<FieldInfo> extractedFieldInfo = new ArrayList<>();
        List<DocumentAttribute> documentAttributes = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            try {
                Future<Document> future = taskCompletionService.take();
                // The first finished document becomes the base, so which field's document it is
                // can vary between runs. Its own fields are already inside it, which is why only
                // later documents are copied.
                if (i == 0) {
                    aggregatedDocument = future.get();
                } else {
                    extractedFields.addAll(future.get().findAll(Field.class));
                    // Each sub-result must be an AutoMLIeDocument, or this cast throws
                    // ClassCastException.
                    Collection<FieldInfo> fieldInfo = ((AutoMLIeDocument) future.get()).getFieldsInfo();
                    if (fieldInfo != null) {
                        extractedFieldInfo.addAll(fieldInfo);
                    }
                    documentAttributes.addAll(future.get().findAll(DocumentAttribute.class));
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new SdkException(e);
            } catch (ExecutionException e) {
                // Any failing sub-pipeline fails the whole document with an SdkException.
                throw new SdkException(e);
            }
        }

        // With no fields left after filtering, the loop never runs, aggregatedDocument stays null
        // and requireNonNull throws NullPointerException.
        return addFieldsAndAttributesToDocument(Objects.requireNonNull(aggregatedDocument),
                extractedFields, extractedFieldInfo, documentAttributes);
    }

    private Document addFieldsAndAttributesToDocument(Document document,
                                                      List<Field> fields,
                                                      List<FieldInfo> fieldInfo,
                                                      List<DocumentAttribute> documentAttributes) {
        // Fields from other documents are rebuilt as descriptors, because they are added by
        // descriptor rather than as objects.
        fields.forEach(field -> {
            Field.Descriptor fieldDescriptor = createFieldDescriptor(field);
            document.add(fieldDescriptor);
        });

        ((AutoMLIeDocument) document).getFieldsInfo().addAll(fieldInfo);

        // Attributes are re-added by name and value; if several sub-pipelines produce the same
        // name, each copy is added.
        documentAttributes.forEach(attribute -> document.add(DocumentAttribute.descriptor()
                .setName(attribute.getName())
                .setValue(attribute.getValue())));

        return document;
    }

    /**
     * Destroys the sub-pipeline generators and shuts down the executor.
     */
    @OnDestroy
    public void destroy() {
        fieldToPipelineGeneratorCache.values().forEach(IeSubModelPipelineGenerator::destroy);

        // shutdown stops new tasks; running ones get up to 5 seconds, and shutdownNow then
        // interrupts whatever remains.
        executorService.shutdown();
        try {
            executorService.awaitTermination(5, TimeUnit.SECONDS);
            executorService.shutdownNow();
        } catch (InterruptedException ignored) {
            // If the wait itself is interrupted, the pool is forced down and the thread's
            // interrupt flag is restored.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    protected void initPipelineGeneratorsCache() {
        // Builds and initializes each generator eagerly, so the first process call does not pay
        // that cost.
        fields.forEach(this::preparePipelineGenerator);
    }

    private Field.Descriptor createFieldDescriptor(Field field) {
        Field.Descriptor fieldDescriptor = Field.descriptor()
                .setBegin(field.getBegin())
                .setEnd(field.getEnd())
                .setValue(field.getValue())
                .setScore(field.getScore())
                .setName(field.getName());
        field.getAttributes().forEach(fieldDescriptor::setAttribute);
        return fieldDescriptor;
    }

    private Document extract(FieldInfo fieldInfo, DocumentDefinition documentDefinition) {
        // The executor type is chosen again for every document, from that document's content.
        PipelineExecutor executor = getModelPipelineExecutor(fieldInfo, documentDefinition.getDocumentContent());
        return executor.execute(documentDefinition);
    }


    protected PipelineExecutor getModelPipelineExecutor(FieldInfo fieldInfo, String documentContent) {
        IeSubModelPipelineGenerator pipelineGenerator = preparePipelineGenerator(fieldInfo);
        Consumer<Document> feExtractionPipeline = pipelineGenerator.prepareFeExtractionPipeline();
        DocumentParserConfigurationData documentParserConfiguration = getSubModelDocumentParserConfigurationData(fieldInfo);
        PipelineExecutor executor;
        // The per-page executor gets the parser fresh from configurationData plus the field's
        // multi-value flag. The whole-document executor uses the parser cached in init.
        if (isExtractPageByPage(documentContent)) {
            executor = new PerPageExecutor(
                    configurationData.getAutoMlParser(),
                    documentParserConfiguration,
                    feExtractionPipeline,
                    fieldInfo.isMultiValue());
        } else {
            executor = new DocumentExecutor(
                    parser,
                    documentParserConfiguration,
                    feExtractionPipeline
            );
        }
        return executor;
    }

    private IeSubModelPipelineGenerator preparePipelineGenerator(FieldInfo field) {
        // computeIfAbsent builds and initializes a generator only when none is cached for the
        // field; the lambda's field and f refer to the same key.
        return fieldToPipelineGeneratorCache.computeIfAbsent(field, f -> {
            IeSubModelPipelineGenerator pipelineGenerator =
                    IeSubModelPipelineGenerator.builder()
                            .modelsFolder(modelsFolder)
                            .fieldInfo(field)
                            .enableFeatureImportance(enableFeatureImportance)
                            .featureImportanceCount(featureImportanceCount)
                            .build();
            pipelineGenerator.init();
            return pipelineGenerator;
        });
    }

    /**
     * Each sub-model parses with the shared pre-processors but sees only its own single field.
     */
    protected DocumentParserConfigurationData getSubModelDocumentParserConfigurationData(FieldInfo fieldInfo) {
        return new DocumentParserConfigurationData.Builder()
                .preProcessors(configurationData.getPreProcessors())
                .fieldInfos(Collections.singletonList(fieldInfo))
                .build();
    }

    protected boolean isExtractPageByPage(String documentContent) {
        // Both conditions are needed: with the flag on but only one page tag, the whole-document
        // executor is used.
        return perPageExtraction && hasMultiplePages(documentContent);
    }

    private void filterFields() {
        for (Iterator<FieldInfo> iterator = fields.iterator(); iterator.hasNext(); ) {
            FieldInfo field = iterator.next();
            String fieldCode = field.getCode();
            // resolve sub-folder of particular sub-model
            String subModelFolder = AutoMlFileUtils.escapeFolderName(fieldCode);
            // The model folder name is the field code escaped by AutoMlFileUtils.escapeFolderName,
            // resolved under modelsFolder.
            if (!modelsFolder.resolve(subModelFolder).toFile().exists()) {
                logger.warn("Model for '{}' is missing", fieldCode);
                iterator.remove();
            }
        }
    }

    /**
     * Daemon threads do not keep the JVM alive. A pool size of zero or less makes
     * newFixedThreadPool throw IllegalArgumentException.
     */
    private ExecutorService initExecutorService() {
        return Executors.newFixedThreadPool(
                numOfThreads,
                new ThreadFactoryBuilder()
                        .setNameFormat("IeCompositeProcessor-thread-%d")
                        .setDaemon(true)
                        .build()
        );
    }

    /**
     * Input text is document content produced by {@link AutoMLDocumentParser}.
     * Need to compute the amount of pair occurrences of <pre>{@literal <page ... </page> }</pre>
     *
     * @param documentContent document content
     * @return true if document contain more than 1 page tag
     */
    private boolean hasMultiplePages(String documentContent) {
        Matcher matcher = PAGE_PATTERN.matcher(documentContent);
        int pagesCount = 0;
        // find runs before the count check, so scanning stops once the count reaches 2. For
        // example, three pages give a count of 2 and return true, while one page gives 1 and
        // returns false.
        while (matcher.find() && pagesCount <= 1) {
            pagesCount++;
        }
        return pagesCount > 1;
    }

    public static class Builder {
        private Path modelsFolder;
        private List<FieldInfo> fields;
        /**
         * Defaults: three threads, per-page extraction and feature importance off, and a null
         * feature importance count.
         */
        private int numOfThreads = 3;
        private boolean perPageExtraction;
        private boolean enableFeatureImportance;
        private Integer featureImportanceCount;
        private ConfigurationData configurationData;

        public Builder modelsFolder(Path modelsFolder) {
            this.modelsFolder = modelsFolder;
            return this;
        }

        public Builder fields(List<FieldInfo> fields) {
            this.fields = fields;
            return this;
        }

        public Builder numOfThreads(int numOfThreads) {
            this.numOfThreads = numOfThreads;
            return this;
        }

        public Builder perPageExtraction(boolean perPageExtraction) {
            this.perPageExtraction = perPageExtraction;
            return this;
        }

        public Builder configurationData(ConfigurationData configurationData) {
            this.configurationData = configurationData;
            return this;
        }

        public Builder enableFeatureImportance(boolean enableFeatureImportance) {
            this.enableFeatureImportance = enableFeatureImportance;
            return this;
        }

        public Builder featureImportanceCount(Integer featureImportanceCount) {
            this.featureImportanceCount = featureImportanceCount;
            return this;
        }

        /**
         * No values are checked here; a missing modelsFolder, fields list or configurationData
         * only fails later, in init.
         */
        public IeCompositeProcessor build() {
            return new IeCompositeProcessor(this);
        }
    }
}
