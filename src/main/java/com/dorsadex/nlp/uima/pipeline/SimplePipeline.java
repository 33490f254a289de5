/*
 * Static helpers that drive UIMA processing. Reader-based overloads fill one reused CAS per
 * document, hand it to the engines and reset it before the next, while the CAS and JCas overloads
 * work on a single document. Overloads taking descriptions build their engine and destroy it in a
 * finally block; overloads taking AnalysisEngine instances leave that lifecycle to the caller.
 * Each CAS is created from the merged metadata of reader and engines, so its type system covers
 * the types either side declares.
 */
package com.dorsadex.nlp.uima.pipeline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.uima.UIMAException;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionReader;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.internal.ResourceManagerFactory;
import org.apache.uima.fit.pipeline.JCasIterable;
import org.apache.uima.fit.util.LifeCycleUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.metadata.ResourceMetaData;
import org.apache.uima.util.CasCreationUtils;
import org.cleartk.util.ViewUriUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplePipeline {

    private static final Logger logger = LoggerFactory.getLogger(SimplePipeline.class);

    private SimplePipeline() {}

    public static void runPipeline(CollectionReader reader, AnalysisEngineDescription... descs)
            throws UIMAException, IOException{
        // All descriptions are merged into one aggregate engine, so they run in the order given on
        // each CAS.
        AnalysisEngine engine = AnalysisEngineFactory.createEngine(AnalysisEngineFactory.createEngineDescription(descs));

        ResourceManager resourceManager = ResourceManagerFactory.newResourceManager();
        // Building the CAS from both metadata sets gives one type system with the reader's and
        // engine's types; typeSystemInit then hands it to the reader before the first getNext.
        CAS cas = CasCreationUtils.createCas(Arrays.asList(reader.getMetaData(), engine.getMetaData()), null, resourceManager);

        // fill the cas with type system
        reader.typeSystemInit(cas.getTypeSystem());
        try {
            while (reader.hasNext()) {
                reader.getNext(cas);
                try {
                    engine.process(cas);
                } catch (Exception e) {
                    logger.error("Error processing document: {}", ViewUriUtil.getURI(cas.getJCas()), e);
                }
                // Reset empties the reused CAS so the next getNext fills a fresh document instead
                // of adding to the previous one's data.
                cas.reset();
            }
            // Reached only when the loop ends normally; if the reader throws, the finally block
            // still destroys the engine. The reader is not destroyed, so the caller owns it.
            engine.collectionProcessComplete();
        }
        finally {
            // call destroy for proper cleanup of resources
            engine.destroy();
        }
    }

    public static void runPipeline(CollectionReaderDescription reader, AnalysisEngineDescription... descs)
            throws UIMAException, IOException{

        // One manager is shared by the reader and engine produced below, so both resolve resources
        // through it.
        ResourceManager resourceManager = ResourceManagerFactory.newResourceManager();

        CollectionReader collectionReader = UIMAFramework.produceCollectionReader(reader, resourceManager, null);

        AnalysisEngine engine = UIMAFramework.produceAnalysisEngine(AnalysisEngineFactory.createEngineDescription(descs),
                resourceManager,
                null);

        CAS cas = CasCreationUtils.createCas(Arrays.asList(collectionReader.getMetaData(), engine.getMetaData()), null, resourceManager);

        // fill the cas with type system
        collectionReader.typeSystemInit(cas.getTypeSystem());
        try {
            while (collectionReader.hasNext()) {
                collectionReader.getNext(cas);
                try {
                    engine.process(cas);
                } catch (Exception e) {
                    logger.error("Error processing document: " + ViewUriUtil.getURI(cas.getJCas()), e);
                }
                cas.reset();
            }
            engine.collectionProcessComplete();
        }
        finally {
            // call destroy for proper cleanup of resources
            engine.destroy();
            // The reader is destroyed here because this overload produced it from its description.
            collectionReader.destroy();
        }
    }

    /**
     * Engines here are the caller's and are never destroyed; with no catch around processing, an
     * exception from any document ends the loop and skips collectionProcessComplete.
     */
    public static void runPipeline(CollectionReader reader, AnalysisEngine... engines)
            throws UIMAException, IOException {
        List<ResourceMetaData> metaData = new ArrayList<ResourceMetaData>();
        metaData.add(reader.getMetaData());
        for (AnalysisEngine engine : engines) {
            metaData.add(engine.getMetaData());
        }

        ResourceManager resourceManager = ResourceManagerFactory.newResourceManager();
        CAS cas = CasCreationUtils.createCas(metaData, null, resourceManager);

        // fill the cas with type system
        reader.typeSystemInit(cas.getTypeSystem());
        while (reader.hasNext()) {
            reader.getNext(cas);
            runPipeline(cas, engines);
            cas.reset();
        }

        LifeCycleUtil.collectionProcessComplete(engines);
    }

    public static void runPipeline(CAS cas, AnalysisEngineDescription... descs)
            throws ResourceInitializationException, AnalysisEngineProcessException {
        // Each call creates and initialises a fresh engine, then signals collection end and
        // destroys it after this one CAS.
        AnalysisEngine engine = AnalysisEngineFactory.createEngine(AnalysisEngineFactory.createEngineDescription(descs));
        try {
            engine.process(cas);
            engine.collectionProcessComplete();
        }
        finally {
            engine.destroy();
        }
    }

    public static void runPipeline(JCas cas, AnalysisEngineDescription... mDescs)
            throws AnalysisEngineProcessException,
            ResourceInitializationException {
        runPipeline(cas.getCas(), mDescs);
    }

    /**
     * Processes in array order with no lifecycle calls; an empty array leaves the CAS unchanged.
     */
    public static void runPipeline(JCas cas, AnalysisEngine... engines) throws AnalysisEngineProcessException {
        for (AnalysisEngine engine : engines) {
            engine.process(cas);
        }
    }

    public static void runPipeline(CAS cas, AnalysisEngine... engines) throws AnalysisEngineProcessException {
        for (AnalysisEngine engine : engines) {
            engine.process(cas);
        }
    }

    /**
     * Returns uimaFIT's JCasIterable over the reader and descriptions, so the caller loops over
     * each processed JCas rather than this method running the whole collection.
     */
    public static JCasIterable iteratePipeline(CollectionReaderDescription reader, AnalysisEngineDescription... descs) {
        return new JCasIterable(reader, descs);
    }
}
