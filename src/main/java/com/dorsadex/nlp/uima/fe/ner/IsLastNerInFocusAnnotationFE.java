/*
 * Variant of the named-entity-in-search-annotation extractor that, for each mention type, keeps
 * only the latest-starting mention covered by the search annotation.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Uses the last named entity of each mention type inside the search annotation.
 */
@Deprecated
public class IsLastNerInFocusAnnotationFE<S extends Annotation, F extends Annotation> extends BaseNerInFocusAnnotationFE<S, F> {

    public IsLastNerInFocusAnnotationFE(Class<S> searchAnnotationClass) {
        super("LNIFA", searchAnnotationClass);
    }

    /**
     * Reversing the comparator turns minBy into a pick of the largest begin; for example, PER
     * mentions at 3 and 27 keep the one at 27. Among equal begins minBy keeps the first one met.
     * Every group holds at least one mention, so Optional::get always has a value.
     */
    @Override
    protected Set<NamedEntityMention> getSearchAnnotationNers(Document document, S searchAnnotation) {
        return document.selectCovered(NamedEntityMention.class, searchAnnotation)
                .stream()
                .collect(Collectors.groupingBy(
                        NamedEntityMention::getMentionType,
                        Collectors.minBy(Comparator.comparingInt(NamedEntityMention::getBegin).reversed())
                ))
                .values()
                .stream()
                .map(Optional::get)
                .collect(Collectors.toSet());
    }
}
