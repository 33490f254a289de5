/*
 * Drives a UIMA collection reader and analysis engine as a Java iterator over Document objects.
 * The constructor builds both components on one shared resource manager, merges their metadata
 * into one type system and hands it to the reader. Subclasses use the protected fields in next to
 * fill and analyse one CAS per document. hasNext also ends the run: once the reader has no more
 * input, it signals collection completion to the engine and destroys the reader.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.collection.CollectionReader;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.internal.ResourceManagerFactory;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.metadata.ResourceMetaData;
import org.apache.uima.util.CasCreationUtils;

public abstract class BaseDocumentIterator implements Iterator<Document> {

    protected CollectionReader reader;
    protected AnalysisEngine analysisEngine;
    protected TypeSystem typeSystem;
    protected ResourceManager resourceManager;

    public BaseDocumentIterator(final CollectionReaderDescription readerDescription,
                                final AnalysisEngineDescription analysisDescription) {
        try {
            final ResourceMetaData readerMetadata;
            final ResourceMetaData analysisMetadata;
            this.resourceManager = ResourceManagerFactory.newResourceManager();
            this.reader = UIMAFramework.produceCollectionReader(readerDescription, resourceManager, null);
            this.analysisEngine = UIMAFramework.produceAnalysisEngine(analysisDescription, resourceManager, null);

            readerMetadata = reader.getMetaData();
            analysisMetadata = analysisEngine.getMetaData();
            // The CAS is created only to obtain the type system merged from reader and engine
            // metadata; subclasses reuse typeSystem for every per-document CAS.
            typeSystem = CasCreationUtils.createCas(Arrays.asList(readerMetadata, analysisMetadata), null, resourceManager).getTypeSystem();

            // The reader is given the merged type system here, before any getNext call.
            reader.typeSystemInit(typeSystem);
        } catch (final Exception e) {
            // Any failure while building the components surfaces as an unchecked SdkException.
            throw new SdkException("Can't create document iterator.", e);
        }
    }

    @Override
    public boolean hasNext() {
        try {
            final boolean hasNext = reader.hasNext();
            // Runs whenever the reader reports no more input, including on calls made after the
            // end has already been reached.
            if (!hasNext) {
                analysisEngine.collectionProcessComplete();
                reader.destroy();
            }
            return hasNext;
        } catch (final Exception e) {
            throw new SdkException("Error reading files: ", e);
        }
    }

    @Override
    public abstract Document next();
}
