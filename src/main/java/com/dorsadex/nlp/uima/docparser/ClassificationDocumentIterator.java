/*
 * Iterates over classification documents. Each next call creates a fresh CAS from the type system
 * and resource manager prepared by BaseDocumentIterator. The collection reader fills it, the
 * analysis engine processes it, and UimaClassificationDocument.fromCas converts the result.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.vds.nlp.uima.model.UimaClassificationDocument;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.util.CasCreationUtils;

public class ClassificationDocumentIterator extends BaseDocumentIterator {

    public ClassificationDocumentIterator(final CollectionReaderDescription readerDescription,
                                          final AnalysisEngineDescription analysisDescription) {
        super(readerDescription, analysisDescription);
    }

    @Override
    public Document next() {
        // Calling hasNext here also runs the base class end-of-input cleanup before
        // NoSuchElementException is thrown.
        if (!hasNext()) throw new NoSuchElementException();

        try {
            // A new CAS per document means nothing from the previous document carries over.
            final CAS cas = CasCreationUtils.createCas(Arrays.asList(reader.getMetaData(), analysisEngine.getMetaData()), typeSystem, null, resourceManager);
            reader.getNext(cas);
            analysisEngine.process(cas);
            return UimaClassificationDocument.fromCas(cas.getJCas());
        } catch (final Exception e) {
            throw new SdkException("Error getting next file.", e);
        }
    }

}
