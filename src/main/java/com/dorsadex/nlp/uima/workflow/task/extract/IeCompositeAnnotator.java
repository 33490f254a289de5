/*
 * Runs one information-extraction sub-pipeline per configured field against the same document and
 * writes every returned field back into the CAS as tags. At initialization the field tree from
 * JSON is flattened and pruned to fields that have a model folder under modelsFolder, a
 * soft-valued cache for the per-folder analysis engines is built, and a fixed daemon thread pool
 * is started. In process each field becomes a task on that pool; each task fetches or builds its
 * engine through the cache and picks a per-page or whole-document executor. The results of all
 * tasks are gathered before tag conversion, and collectionProcessComplete and destroy pass on to
 * every cached engine.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.nlp.uima.pipeline.util.PipelineUtils;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.nlp.uima.types.WorkflowMetadata;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.DocumentExecutor;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.PerPageExecutor;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.PipelineExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.nlp.uima.util.FieldUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.Resource;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IeCompositeAnnotator extends JCasAnnotator_ImplBase {
    private static final Logger logger = LoggerFactory.getLogger(IeCompositeAnnotator.class);
    public static final String PARAM_MODELS_FOLDER = "modelsFolder";
    public static final String PARAM_NUM_OF_THREADS = "numOfThreads";
    public static final String PARAM_EGID = "egid";
    public static final String PARAM_PER_PAGE_EXTRACTION = "perPageExtraction";

    @ConfigurationParameter(name = PARAM_MODELS_FOLDER)
    protected String modelsFolder;

    @ConfigurationParameter(name = "fields", description = "list of fields")
    protected String fieldsJson;

    @ConfigurationParameter(name = PARAM_NUM_OF_THREADS, defaultValue = "3")
    private int numOfThreads;

    @ConfigurationParameter(name = PARAM_EGID, mandatory = false)
    protected String experimentGroupId;

    @ConfigurationParameter(name = PARAM_PER_PAGE_EXTRACTION, mandatory = false, defaultValue = "false")
    protected boolean perPageExtraction;

    protected Cache<String, AnalysisEngine> subModelCache;
    protected ExecutorService executorService;
    protected List<FieldInfo> fields;

    /**
     * Builds a description with the types the extraction reads and writes, setting only the models
     * folder, egid and fields JSON; numOfThreads and perPageExtraction keep their declared
     * defaults of 3 and false for engines built this way.
     */
    public static AnalysisEngineDescription getDescription(Class<? extends AnalysisComponent> engineClass,
                                                           String modelsFolder, String egid, String fields) throws ResourceInitializationException {
        final TypeSystemDescription typeSystem = TypeSystemDescriptionFactory
                .createTypeSystemDescription(Chunk.class.getName(), TextBlockAnnotation.class.getName(),
                        TagAnnotation.class.getName(), WorkflowMetadata.class.getName(),
                        "com.dorsadex.nlp.uima.types.TableAnnotations");

        return AnalysisEngineFactory.createEngineDescription(engineClass, typeSystem,
                PARAM_MODELS_FOLDER, modelsFolder,
                PARAM_EGID, egid,
                "fields", fields);
    }

    @Override
    public void initialize(UimaContext aContext) throws ResourceInitializationException {
        // super.initialize injects the configuration parameters, so it must run before initFields
        // reads fieldsJson and modelsFolder and before the pool reads numOfThreads.
        super.initialize(aContext);
        initFields();
        initCache();
        initExecutorService();
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // Hands futures back in completion order, so results are collected as soon as any field
        // finishes rather than in field order.
        ExecutorCompletionService<Collection<? extends Field>> taskCompletionService = new ExecutorCompletionService<>(executorService);

        // One task per remaining field, all sharing the same JCas; with no fields left after
        // filtering nothing is submitted and an empty list is converted.
        List<Future<Collection<? extends Field>>> futures = fields.stream()
                .map(fieldInfo -> taskCompletionService.submit(() -> {
                    // The path is resolved against modelsFolder as in filterFields, so a trailing
                    // separator on modelsFolder is optional.
                    String subModel = FileUtils.escapeFolderName(fieldInfo.getCode());
                    // For modelsFolder "/models" and an escaped code "total" the sub-model
                    // directory is "/models/total/" on a Unix system; this string is also the
                    // cache key.
                    return extract(fieldInfo, Paths.get(modelsFolder).resolve(subModel).toString() + File.separator, jCas);
                }))
                .collect(Collectors.toList());

        List<Field> fieldList = new ArrayList<>();
        // Takes exactly as many completions as there were tasks. The first failed field aborts the
        // whole document once the remaining tasks have finished with the CAS.
        for (int i = 0; i < futures.size(); i++) {
            try {
                Future<Collection<? extends Field>> future = taskCompletionService.take();
                // get() does not block here because take() only returns finished tasks; it
                // rethrows a task's exception as ExecutionException.
                fieldList.addAll(future.get());
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers up the stack can still see it.
                Thread.currentThread().interrupt();
                throw new AnalysisEngineProcessException(e);
            } catch (ExecutionException e) {
                awaitAll(futures);
                throw new AnalysisEngineProcessException(e);
            }
        }

        // Tags are written only after every task has returned, so no tag is added while
        // sub-pipelines still run on the CAS.
        FieldUtils.convertToTags(fieldList, jCas);
    }

    /**
     * Runs one field's model: the engine comes from the cache keyed by directory, and the executor
     * is chosen per document because the choice depends on its page count.
     */
    protected Collection<? extends Field> extract(FieldInfo fieldInfo, String subModelDir, JCas jCas) throws Exception {
        AnalysisEngine pipeline = getPipeline(subModelDir);
        PipelineExecutor executor;
        if (isExtractPageByPage(jCas)) {
            executor = new PerPageExecutor(fieldInfo);
        } else {
            executor = new DocumentExecutor();
        }
        return executor.execute(pipeline, jCas);
    }

    /**
     * Waits for every task, including ones already done, so the pool no longer uses the CAS when
     * the exception is thrown; on interruption it stops waiting at once and keeps the flag set.
     */
    private static void awaitAll(List<? extends Future<?>> futures) {
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException ignored) {
                // Only waiting for the task to stop using the CAS.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean isExtractPageByPage(JCas jCas) {
        // Page-by-page runs only when the flag is on and the document has two or more pages; a
        // one-page or unpaged document goes through the whole-document executor.
        return perPageExtraction && JCasUtil.select(jCas, PageAnnotation.class).size() > 1;
    }

    @Override
    public void collectionProcessComplete() throws AnalysisEngineProcessException {
        super.collectionProcessComplete();
        // Only engines still held by the cache are notified here; evicted ones went through the
        // removal listener instead.
        for (AnalysisEngine analysisEngine : subModelCache.asMap().values()) {
            analysisEngine.collectionProcessComplete();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Engines are destroyed before the pool is stopped; shutdownNow interrupts tasks still
        // running and the wait is capped at five seconds.
        subModelCache.asMap().values().forEach(Resource::destroy);
        executorService.shutdownNow();
        try {
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private AnalysisEngine getPipeline(String subModelDir) throws ExecutionException {
        // Guava builds the engine at most once per directory while it stays cached and wraps any
        // creation failure in ExecutionException, which extract passes on and process reports as a
        // failed field.
        return subModelCache.get(subModelDir, () -> PipelineUtils.createPipeline(subModelDir));
    }

    protected void initFields() {
        // Nested field definitions are flattened so each child becomes its own task.
        fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        filterFields();
    }

    private void filterFields() {
        Iterator<FieldInfo> iterator = fields.iterator();
        while (iterator.hasNext()) {
            FieldInfo field = iterator.next();
            String fieldCode = field.getCode();
            String subModelFolder = FileUtils.escapeFolderName(fieldCode);
            // A field is dropped, with a warning, when its escaped code has no entry under
            // modelsFolder; it then gets no task and no tags.
            if (!Files.exists(Paths.get(modelsFolder).resolve(subModelFolder))) {
                logger.warn("Model for '{}' is missing", fieldCode);
                iterator.remove();
            }
        }
    }

    protected void initCache() {
        // Soft values let the garbage collector drop engines under memory pressure; a dropped one
        // is rebuilt by the next getPipeline call.
        subModelCache = CacheBuilder.newBuilder().
                softValues()
                .removalListener(notification -> {
                    try {
                        logger.info("Removing engine for sub model: {}", notification.getKey());
                        // With soft values the value can already have been collected, so it may be
                        // null here and there is then nothing left to close.
                        AnalysisEngine engine = (AnalysisEngine) notification.getValue();
                        if (engine != null) {
                            // An evicted engine is completed and destroyed so it releases its
                            // resources; a failure is logged and does not stop the eviction.
                            engine.collectionProcessComplete();
                            engine.destroy();
                        }
                    } catch (AnalysisEngineProcessException e) {
                        logger.error("Error during destroying of analysis engine", e);
                    }
                })
                .build();
    }

    protected void initExecutorService() {
        // numOfThreads caps how many fields run at once; daemon threads do not keep the JVM alive
        // if destroy is never called.
        executorService = Executors.newFixedThreadPool(
                numOfThreads,
                new ThreadFactoryBuilder()
                        .setNameFormat("PerPageIeCompositeAnnotator-thread-%d")
                        .setDaemon(true)
                        .build()
        );
    }
}
