/*
 * Turns each input item into an IE document by running it through a UIMA reader and analysis
 * engine. Each call to next builds a fresh CAS from the metadata of the inherited reader and
 * engine, using the inherited type system and resource manager. It fills the CAS from the reader,
 * processes it with the engine, and converts the result using the field list given at
 * construction.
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

    /**
     * Field definitions handed to UimaIeDocument.fromCas for every document this iterator
     * produces.
     */
    private List<FieldInfo> fields;

    public IeDocumentIterator(CollectionReaderDescription collectionReaderDescription,
                              AnalysisEngineDescription analysisEngineDescription,
                              List<FieldInfo> fields) {
        super(collectionReaderDescription, analysisEngineDescription);
        this.fields = fields;
    }

    @Override
    public Document next() {
        // Checked outside the try, so an exhausted iterator throws a plain NoSuchElementException
        // rather than an SdkException.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            // A new CAS is built for every document, so no annotations carry over from one
            // document to the next.
            CAS cas = CasCreationUtils.createCas(
                    Arrays.asList(new ResourceMetaData[]{reader.getMetaData(), analysisEngine.getMetaData()}),
                    typeSystem, null, resourceManager);
            reader.getNext(cas);
            analysisEngine.process(cas);
            return UimaIeDocument.fromCas(cas.getJCas(), fields);
        } catch (Exception e) {
            // Any failure while creating, reading, processing or converting the CAS is wrapped in
            // an SdkException with its cause kept.
            throw new SdkException("Error getting next file.", e);
        }
    }
}
