/*
 * Keywords matched against the paired previous element of each line. onStart, run at the start of
 * a document, asks ElementExtractorUtil for pairs of a line and its previous element. Where the
 * previous element's text contains keywords, it records the matched set for every focus element of
 * that line. extract only reads this map, and onComplete clears it. The calls therefore must come
 * in the order onStart, extract, onComplete for each document.
 */
package com.dorsadex.vds.sdk.nlp.component.fe;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keywords found in the same line of the previous (left, non-blank) element of the given class, a cell or a layout
 * block. The focus elements of a line get one feature {@code PESLKM_<E_CLASS_NAME>_<keyword>} with value 1 per
 * keyword contained in the paired line; keywords and text are compared lower cased.
 */
@DependsOn(Line.class)
@FeatureName(PreviousElementSameLineKeywordsMatchFE.FEATURE_NAME)
public class PreviousElementSameLineKeywordsMatchFE<E extends Element, F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "PESLKM";

    private final Class<E> elementClass;
    private final Set<String> keywords;
    /**
     * Per-document state shared by the three lifecycle methods. The map is keyed by focus element,
     * so it relies on the elements' equality.
     */
    private final Map<F, Set<String>> featureMap = new HashMap<>();

    public PreviousElementSameLineKeywordsMatchFE(Class<E> elementClass, Collection<String> keywords) {
        this.elementClass = elementClass;
        // Keywords are lower-cased and trimmed, while the searched text is only lower-cased.
        this.keywords = keywords.stream().map(keyword -> keyword.toLowerCase().trim()).collect(Collectors.toSet());
    }

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        // The key is the line whose focus elements get features, and the value supplies the text
        // searched.
        ElementExtractorUtil.findPreviousElementSameLines(document, elementClass).forEach((line, previousLine) -> {
            String previousText = previousLine.getText().toLowerCase();
            Set<String> matched = keywords.stream().filter(previousText::contains).collect(Collectors.toSet());
            if (!matched.isEmpty()) {
                // put replaces, so a focus element found under several lines keeps only the last
                // matched set.
                ElementExtractorUtil.findAllFocusElements(document, focusClass, line)
                        .forEach(focus -> featureMap.put(focus, matched));
            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // Example: element class Cell and keyword "total" give "PESLKM_Cell_total".
        return featureMap.getOrDefault(element, Collections.emptySet())
                .stream()
                .map(keyword -> new Feature(String.join("_", FEATURE_NAME, elementClass.getSimpleName(), keyword), 1D))
                .collect(Collectors.toList());
    }

    @OnDocumentComplete
    public void onComplete() {
        // Without clearing, features from one document would leak into the next.
        featureMap.clear();
    }
}
