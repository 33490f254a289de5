/*
 * Wraps a parser iterator so that every document it yields has already been run through the given
 * processors, in list order, before being returned. hasNext simply delegates, and documents are
 * produced lazily, one per next call.
 */
package com.dorsadex.vds.nlp.statistics;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class AutoMLDocumentIterator implements Iterator<Document> {
    private AutoMLDocumentParserIterator documentIterator;
    private List<AutoMLProcessor> annotators;

    public AutoMLDocumentIterator(AutoMLDocumentParserIterator documentIterator, List<AutoMLProcessor> annotators) {
        this.documentIterator = documentIterator;
        this.annotators = annotators;
    }


    @Override
    public boolean hasNext() {
        return documentIterator.hasNext();
    }

    @Override
    public Document next() {
        // The wrapped iterator is checked first, so an exhausted source raises
        // NoSuchElementException here, as the Iterator contract requires, before any processor
        // runs.
        if (!documentIterator.hasNext()) {
            throw new NoSuchElementException();
        }

        Document document = documentIterator.next();

        applyAnnotators(document);

        return document;
    }

    private void applyAnnotators(Document document) {
        annotators.forEach(annotator -> annotator.process(document));
    }
}
