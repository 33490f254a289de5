/*
 * Marks focus elements with the "AbbrCll" feature when every focus element in their cell is made
 * only of uppercase ASCII letters. At document start it walks each cell, gathers that cell's focus
 * elements through ElementExtractorUtil, and stores the shared feature for each element of a
 * qualifying cell. extract only looks elements up in that map, so documentStart must run before
 * extract for a document. documentComplete empties the map between documents.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FeatureName("AbbrCll")
@DependsOn({Token.class, Cell.class})
public class CellTypeAbbreviationOnlyFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "AbbrCll";
    // One or more of A–Z and nothing else: "USA" matches, while "U.S.", "Usa" and "A1" do not.
    private static final String ABBREVIATION_PATTERN = "^[A-Z]+$";
    private static final Feature EXISTING_FEATURE = new Feature(FEATURE_NAME, 1.0);

    // Created in init, so it is null until the framework calls init; keys are the focus elements
    // themselves.
    private Map<T, List<Feature>> featureFocusElements;

    @OnInit
    public void init(CacheBuilder cache, Class<T> targetAnnotationClass) {
        featureFocusElements = new HashMap<>();

        // Registers a covered lookup between the target type and Cell before any document is read.
        cache.covered(targetAnnotationClass, Cell.class);
    }

    @OnDocumentStart
    public void documentStart(Document document, Class<T> targetAnnotationClass) {
        document.findAll(Cell.class).forEach(cell -> {
            List<T> allFocusElements = ElementExtractorUtil
                    .findAllFocusElements(document, targetAnnotationClass, cell);
            // All or nothing per cell: for elements "NASA" and "USA" both get the feature, for
            // "NASA" and "Inc" neither does. An empty cell passes the check but adds nothing.
            if (allAbbreviations(allFocusElements)) {
                allFocusElements.forEach(focusElement -> featureFocusElements.put(focusElement, Collections.singletonList(EXISTING_FEATURE)));
            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, T focusElement) {
        // Elements that are in no qualifying cell get an empty list, never null.
        return featureFocusElements.getOrDefault(focusElement, Collections.emptyList());
    }

    @OnDocumentComplete
    public void documentComplete() {
        // Without this, entries from the previous document would still answer extract for equal
        // elements.
        featureFocusElements.clear();
    }

    private boolean allAbbreviations(List<T> elements) {
        // Each element's text must be non-null, because isAbbreviation trims it.
        for (Element element : elements) {
            String text = element.getText();
            if (!isAbbreviation(text)) {
                return false;
            }
        }
        return true;
    }


    private static boolean isAbbreviation(String tectString) {
        // Surrounding whitespace is ignored, so " NATO " matches, but "NA TO" fails on the inner
        // space.
        return tectString.trim().matches(ABBREVIATION_PATTERN);
    }
}
