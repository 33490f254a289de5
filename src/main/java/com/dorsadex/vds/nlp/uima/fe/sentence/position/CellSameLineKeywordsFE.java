/*
 * Turns keywords found in neighboring text into features for focus elements. onStart fills
 * featureMap for one document, extract only reads it, and onComplete empties it, so onStart must
 * run before extract and onComplete before the next document. Elements missing from the map get no
 * features.
 */
package com.dorsadex.vds.nlp.uima.fe.sentence.position;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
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
 * Keywords contained (case insensitive) in the same line of the left neighbor cell. The focus elements of the line get
 * one feature {@code SLKwrd=<keyword>} with value 1 per keyword found.
 */
@DependsOn({Cell.class, Line.class})
@FeatureName(CellSameLineKeywordsFE.FEATURE_NAME)
public class CellSameLineKeywordsFE implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "SLKwrd";

    private final Set<String> keywords;
    // Holds the keyword set for each focus element. If an element appears under two pairs, the
    // later put overwrites the earlier set.
    private final Map<Element, Set<String>> featureMap = new HashMap<>();

    public CellSameLineKeywordsFE(Collection<String> keywords) {
        // Keywords are lowercased once, so matching against lowercased text ignores case. Keywords
        // that differ only by case collapse into one.
        this.keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    @OnDocumentStart
    public void onStart(Document document, Class<? extends Element> focusClass) {
        ElementExtractorUtil.findPreviousElementSameLines(document, Cell.class).forEach((line, leftLine) -> {
            String leftText = leftLine.getText().toLowerCase();
            // Plain substring test, e.g. "tax" matches "Sales Tax Total". An empty set is still
            // stored.
            Set<String> found = keywords.stream().filter(leftText::contains).collect(Collectors.toSet());
            ElementExtractorUtil.findAllFocusElements(document, focusClass, line)
                    .forEach(focus -> featureMap.put(focus, found));
        });
    }

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        // Each stored keyword gives one feature such as "SLKwrd=tax" with value 1.0.
        return featureMap.getOrDefault(element, Collections.emptySet())
                .stream()
                .map(keyword -> new Feature(FEATURE_NAME + "=" + keyword, 1D))
                .collect(Collectors.toList());
    }

    @OnDocumentComplete
    public void onComplete() {
        featureMap.clear();
    }
}
