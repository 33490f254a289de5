/*
 * Filters a fixed annotator list by the @Produces annotation found on each annotator's runtime
 * class.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.vds.sdk.api.nlp.annotation.Produces;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Looks up configured annotators by the element types they declare with @Produces.
 */
public class AnnotatorFinder<T extends Document> {

    /**
     * Kept as given, and the order of every result follows it.
     */
    private final List<Annotator<T>> annotators;

    public AnnotatorFinder(List<Annotator<T>> annotators) {
        this.annotators = annotators;
    }

    /**
     * Annotators whose @Produces lists the type or a subtype of it, in configuration order.
     */
    public List<Annotator<T>> findAnnotatorsByProducesAttribute(Class<? extends Element> type) {
        return annotators.stream()
                .filter(annotator -> {
                    Produces produces = annotator.getClass().getAnnotation(Produces.class);
                    // type.isAssignableFrom keeps an annotator that produces the type or a
                    // subtype, so asking for Element returns every annotator with a @Produces; an
                    // annotator without the annotation is never returned.
                    return produces != null && Arrays.stream(produces.value()).anyMatch(type::isAssignableFrom);
                })
                .collect(Collectors.toList());
    }
}
