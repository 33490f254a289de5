package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Extracts features from the context below the focus
 * annotation excluding other annotations present in the same text block.
 */
public class TextBlockDownContext extends Preceding {

    public TextBlockDownContext(int maxWindowSize) {
        super(maxWindowSize);
    }

    /**
     * The search type is unused. TextBlockFinder picks the annotations below, and the list is cast
     * without a check to the requested type.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document document, Annotation focusAnnotation,
                                                    Class<T> search, int size) {
        TextBlockFinder textBlockFinder = TextBlockFinder.forAnnotation(document.getJCas(), focusAnnotation);
        return (List<T>) (List) textBlockFinder.getDown(size);
    }
}
