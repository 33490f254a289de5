/*
 * Yields documents one at a time. Each call creates a new CAS, fills it from the collection
 * reader, runs the analysis engine over it and converts the result using the configured fields.
 * The reader, engine, type system and resource manager come from BaseDocumentIterator.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.vds.nlp.uima.model.UimaIeDocument;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.resource.metadata.ResourceMetaData;
import org.apache.uima.util.CasCreationUtils;

public class IeDocumentIterator extends BaseDocumentIterator {
    private List<FieldInfo> fields;

    public IeDocumentIterator(CollectionReaderDescription readerDescription,
                              AnalysisEngineDescription analysisEngine,
                              List<FieldInfo> fields) {
        super(readerDescription, analysisEngine);
        this.fields = fields;
    }

    @Override
    public Document next() {
        // Checked first so that running out of documents gives NoSuchElementException instead of
        // an SdkException wrapped below.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        try {
            ResourceMetaData readerMetadata = reader.getMetaData();
            ResourceMetaData engineMetadata = analysisEngine.getMetaData();
            List<ResourceMetaData> metaData = Arrays.asList(readerMetadata, engineMetadata);

            // Built from both the reader's and the engine's metadata, so the CAS covers what
            // either component declares.
            CAS cas = CasCreationUtils.createCas(metaData, typeSystem, null, resourceManager);

            // Order matters: the reader must fill the CAS before the engine processes it.
            reader.getNext(cas);
            analysisEngine.process(cas);

            return UimaIeDocument.fromCas(cas.getJCas(), fields);
        } catch (Exception e) {
            throw new SdkException("Error getting next file.", e);
        }
    }
}
