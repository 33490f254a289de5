/*
 * Base for named entity features grouped by a search element. onStart, run at the start of a
 * document, visits every search element, lets the subclass choose which of the named entities it
 * covers count, and intersects them with the entities nested with each of its focus elements. The
 * types of those entities are stored per focus element. extract turns the stored types into
 * features, and onComplete clears the map, so the three must run in that order for each document.
 */
package com.dorsadex.vds.sdk.nlp.component.fe.ner;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One feature per named entity type selected in the search element and nested (covering or covered) with the focus
 * element, named {@code <name>_<NER_TYPE>_<S_CLASS_NAME>} with value 1.
 * <p>
 * The subclass decides which named entities of a search element count. The class is not thread safe.
 *
 * @param <S> type of the elements used to group the named entities
 * @param <F> type of the focus elements
 */
@DependsOn(NamedEntity.class)
public abstract class BaseNerInFocusElementFE<S extends Element, F extends Element> implements FeatureExtractor<F> {

    private final String name;
    private final Class<S> searchClass;
    /**
     * Per-document state shared across the lifecycle methods, keyed by the focus elements'
     * equality.
     */
    private final Map<F, Set<String>> featureMap = new HashMap<>();

    protected BaseNerInFocusElementFE(String name, Class<S> searchClass) {
        this.name = name;
        this.searchClass = searchClass;
    }

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        for (S searchElement : document.findAll(searchClass)) {
            // The subclass sees every entity inside the search element and returns the ones that
            // count.
            Set<NamedEntity> searchNers = getSearchElementNers(document.findCovered(NamedEntity.class, searchElement));
            for (F focusElement : ElementExtractorUtil.findAllFocusElements(document, focusClass, searchElement)) {
                // Entities covering the focus and entities inside it are merged into one set.
                Set<NamedEntity> focusNers = new HashSet<>(document.findCovering(NamedEntity.class, focusElement));
                focusNers.addAll(document.findCovered(NamedEntity.class, focusElement));
                // For a focus inside several search elements the last one processed wins.
                Set<String> nerTypes = searchNers.stream().filter(focusNers::contains)
                        .map(NamedEntity::getType).collect(Collectors.toSet());
                // An empty result does not remove an earlier entry, so the last search element
                // with a non-empty result decides.
                if (!nerTypes.isEmpty()) {
                    featureMap.put(focusElement, nerTypes);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        Set<String> nerTypes = featureMap.get(element);
        if (nerTypes == null) {
            return Collections.emptyList();
        }
        // Example: name "FNF", type PERSON and search class Line give "FNF_PERSON_Line".
        return nerTypes.stream()
                .map(type -> new Feature(name + "_" + type + "_" + searchClass.getSimpleName(), 1D))
                .collect(Collectors.toList());
    }

    @OnDocumentComplete
    public void onComplete() {
        // Clearing stops one document's features from reaching the next.
        featureMap.clear();
    }

    protected abstract Set<NamedEntity> getSearchElementNers(Collection<NamedEntity> coveredNers);
}
