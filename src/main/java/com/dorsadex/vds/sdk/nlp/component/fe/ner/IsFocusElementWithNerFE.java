/*
 * Finds, when a document starts, every search element that covers named entities and records each
 * entity type under every focus element inside it, in featureMap. extract then turns each recorded
 * type into a feature of value 1, and onComplete empties the map. onStart must run before extract
 * for the same document, and onComplete before the next document, or features from one document
 * leak into another. With isFirstNerInDoc, an entity that is the earliest of its type in the whole
 * document is recorded with the FIRST_IN_DOC prefix.
 */
package com.dorsadex.vds.sdk.nlp.component.fe.ner;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Marks every focus element inside a search element that contains named entities, one feature per entity type:
 * {@code FWN_<S_CLASS_NAME>_<0|1>_<NER_TYPE>_<S_CLASS_NAME>} with value 1. With {@code isFirstNerInDoc} the earliest
 * entity of each type in the document is reported as {@code 1stInDoc_<NER_TYPE>}.
 */
@DependsOn(NamedEntity.class)
@FeatureName(IsFocusElementWithNerFE.FEATURE_NAME)
public class IsFocusElementWithNerFE<S extends Element, F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "FWN";
    static final String FIRST_IN_DOC = "1stInDoc_";

    private final Class<S> searchClass;
    private final boolean isFirstNerInDoc;
    private final String name;
    /**
     * Per-document state that onStart fills and extract reads; the TreeSet drops duplicate types
     * and keeps them sorted, so features come out in a stable order.
     */
    private final Map<F, Set<String>> featureMap = new HashMap<>();

    public IsFocusElementWithNerFE(Class<S> searchClass, boolean isFirstNerInDoc) {
        this.searchClass = searchClass;
        this.isFirstNerInDoc = isFirstNerInDoc;
        // For a search class named Page and isFirstNerInDoc true this gives "FWN_Page_1", the
        // start of every feature name.
        this.name = String.join("_", FEATURE_NAME, searchClass.getSimpleName(), isFirstNerInDoc ? "1" : "0");
    }

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        // Computed once per document; the empty set means no entity ever gets the prefix.
        Set<NamedEntity> firstNers = isFirstNerInDoc ? getFirstNers(document) : Collections.emptySet();
        for (S searchElement : document.findAll(searchClass)) {
            Collection<NamedEntity> ners = document.findCovered(NamedEntity.class, searchElement);
            // A search element without entities adds nothing, so its focus elements get no
            // features from it.
            if (ners.isEmpty()) {
                continue;
            }
            // Every focus element inside the search element gets every type found there.
            for (F focusElement : ElementExtractorUtil.findAllFocusElements(document, focusClass, searchElement)) {
                for (NamedEntity ner : ners) {
                    // Only the exact entity instance that is earliest gets the prefix, so a focus
                    // element can hold both "1stInDoc_DATE" and "DATE" when its search element has
                    // two dates.
                    String type = firstNers.contains(ner) ? FIRST_IN_DOC + ner.getType() : ner.getType();
                    // A focus element inside several search elements collects the types of all of
                    // them.
                    featureMap.computeIfAbsent(focusElement, f -> new TreeSet<>()).add(type);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        Set<String> types = featureMap.get(element);
        // Focus elements never reached in onStart yield no features.
        if (types == null) {
            return Collections.emptyList();
        }
        // With name "FWN_Page_0" and types {DATE, ORG} this yields "FWN_Page_0_DATE_Page" and
        // "FWN_Page_0_ORG_Page", each with value 1.
        return types.stream()
                .map(type -> new Feature(name + "_" + type + "_" + searchClass.getSimpleName(), 1D))
                .collect(Collectors.toList());
    }

    @OnDocumentComplete
    public void onComplete() {
        // Without this, the map would keep entries for elements of earlier documents.
        featureMap.clear();
    }

    /**
     * Keeps one named entity per type: the one with the smallest begin.
     */
    static Set<NamedEntity> getFirstNers(Document document) {
        // Optional::get cannot fail here because every group holds at least one entity; on equal
        // begins the first entity met in the stream is kept.
        return document.findAll(NamedEntity.class).stream()
                .collect(Collectors.groupingBy(NamedEntity::getType,
                        Collectors.minBy(Comparator.comparingInt(NamedEntity::getBegin))))
                .values().stream().map(Optional::get).collect(Collectors.toSet());
    }
}
