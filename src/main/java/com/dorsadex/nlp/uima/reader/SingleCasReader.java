/*
 * Meets the collection-reader contract with a single CAS. hasNext is true until getNext has run
 * once, and getProgress reports 0 of 1 before that and 1 of 1 after.
 */
package com.dorsadex.nlp.uima.reader;

import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionException;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.component.CasCollectionReader_ImplBase;
import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Progress;
import org.apache.uima.util.ProgressImpl;

/**
 * Collection reader that hands on exactly one empty CAS, so that a pipeline whose components do
 * their work once (launching a training, aggregating files) runs one time.
 */
public class SingleCasReader extends CasCollectionReader_ImplBase {

    /**
     * Set by the first getNext and never reset, so each reader instance yields exactly one CAS.
     */
    private boolean done;

    public static CollectionReaderDescription getReaderDescription() throws ResourceInitializationException {
        return CollectionReaderFactory.createReaderDescription(SingleCasReader.class);
    }

    @Override
    public void getNext(CAS cas) throws CollectionException {
        // The text is empty but set, so downstream components see a CAS that has a document text.
        cas.setDocumentText("");
        done = true;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public Progress[] getProgress() {
        return new Progress[]{new ProgressImpl(done ? 1 : 0, 1, Progress.ENTITIES)};
    }
}
