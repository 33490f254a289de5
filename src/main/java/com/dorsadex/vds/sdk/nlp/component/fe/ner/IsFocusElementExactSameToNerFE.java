/*
 * Exact-match entity feature. onStart, run at the start of a document, compares each search
 * element's trimmed text with the trimmed text of every entity it covers. On a match it adds the
 * entity's type to every focus element found in that search element. extract turns the stored
 * types into features and onComplete clears them, so the calls must come in that order for each
 * document.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Marks the focus elements inside a search element whose trimmed text is the same as the text of a named entity it
 * covers: {@code FSTN_<NER_TYPE>_<S_CLASS_NAME>} with value 1. With {@code isFirstNerInDoc} the earliest entity of
 * each type in the document is reported as {@code 1stInDoc_<NER_TYPE>}.
 */
@DependsOn(NamedEntity.class)
@FeatureName(IsFocusElementExactSameToNerFE.FEATURE_NAME)
public class IsFocusElementExactSameToNerFE<S extends Element, F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "FSTN";

    private final Class<S> searchClass;
    private final boolean isFirstNerInDoc;
    /**
     * Per-document state: for each focus element, a set of entity types that grows across search
     * elements rather than being replaced.
     */
    private final Map<F, Set<String>> featureMap = new HashMap<>();

    public IsFocusElementExactSameToNerFE(Class<S> searchClass, boolean isFirstNerInDoc) {
        this.searchClass = searchClass;
        this.isFirstNerInDoc = isFirstNerInDoc;
    }

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        // With the flag off the set is empty, so every type keeps its plain name.
        Set<NamedEntity> firstNers = isFirstNerInDoc ? IsFocusElementWithNerFE.getFirstNers(document) : Collections.emptySet();
        for (S searchElement : document.findAll(searchClass)) {
            String searchText = searchElement.getText().trim();
            for (NamedEntity ner : document.findCovered(NamedEntity.class, searchElement)) {
                // Only entities whose trimmed text equals the whole trimmed search text count.
                if (!Objects.equals(searchText, ner.getText().trim())) {
                    continue;
                }
                // The earliest entities get a prefixed type, so they give a feature name distinct
                // from the plain one.
                String type = firstNers.contains(ner) ? IsFocusElementWithNerFE.FIRST_IN_DOC + ner.getType() : ner.getType();
                ElementExtractorUtil.findAllFocusElements(document, focusClass, searchElement)
                        .forEach(focus -> featureMap.computeIfAbsent(focus, f -> new TreeSet<>()).add(type));
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        Set<String> types = featureMap.get(element);
        if (types == null) {
            return Collections.emptyList();
        }
        return types.stream()
                .map(type -> new Feature(FEATURE_NAME + "_" + type + "_" + searchClass.getSimpleName(), 1D))
                .collect(Collectors.toList());
    }

    @OnDocumentComplete
    public void onComplete() {
        // Clearing keeps one document's marks from reaching the next.
        featureMap.clear();
    }
}
