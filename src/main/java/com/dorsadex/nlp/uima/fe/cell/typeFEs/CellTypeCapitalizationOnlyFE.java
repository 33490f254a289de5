/*
 * Marks focus elements with the "CptlCll" feature when every focus element in their cell starts
 * with an uppercase ASCII letter. At document start it collects each cell's focus elements through
 * ElementExtractorUtil and maps each element of a qualifying cell to one feature. extract reads
 * that map, so the document-start hook must run first. complete empties the map between documents.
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
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FeatureName("CptlCll")
@DependsOn({Token.class, Cell.class})
public class CellTypeCapitalizationOnlyFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "CptlCll";

    // Only the first character after trimming is tested: "Paris" and "PARIS 2" match, while
    // "paris", "2nd" and "" do not. Because '.' does not match line breaks here, a text with an
    // inner newline also fails.
    private static final String CAPITALIZED_WORD_PATTERN = "^[A-Z].*";

    // Built in the constructor, so it exists before any lifecycle method runs.
    private Map<T, List<Feature>> featuredFocusElements;

    public CellTypeCapitalizationOnlyFE() {
        featuredFocusElements = new HashMap<>();
    }

    @OnInit
    public void init(CacheBuilder cache, Class<T> targetAnnotationClass) {
        // Registers a covered lookup between the target type and Cell.
        cache.covered(targetAnnotationClass, Cell.class);
    }

    @OnDocumentStart
    public void init(IeDocument document, Class<T> targetAnnotationClass) {
        Collection<Cell> allCells = document.findAll(Cell.class);
        // One Feature per document, shared by every element stored for that document.
        Feature feature = new Feature(FEATURE_NAME, 1.0);
        allCells.forEach(cell -> {
            List<T> allFocusElements
                    = ElementExtractorUtil.findAllFocusElements(document, targetAnnotationClass, cell);
            // One element that is not capitalized leaves the whole cell unmarked; an empty cell
            // passes but stores nothing.
            if (allCapitalized(allFocusElements)) {
                allFocusElements.forEach(focusElement -> featuredFocusElements.put(focusElement, Collections.singletonList(feature)));
            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, T focusElement) {
        // Unmarked elements get an empty list.
        return featuredFocusElements.getOrDefault(focusElement, Collections.emptyList());
    }

    private boolean allCapitalized(List<T> allFocusElements) {
        for (Element tokenInCell : allFocusElements) {
            String text = tokenInCell.getText();
            if (!isCapitalized(text)) {
                return false;
            }
        }
        return true;
    }

    @OnDocumentComplete
    public void complete() {
        featuredFocusElements.clear();
    }

    private static boolean isCapitalized(String text) {
        // Text must be non-null; leading whitespace is trimmed before the test.
        return text.trim().matches(CAPITALIZED_WORD_PATTERN);
    }
}
