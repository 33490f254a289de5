/*
 * Marks every focus element inside a table cell with a fixed feature when every focus element in
 * that cell consists only of punctuation, the em dash and whitespace. The work happens once per
 * document. The start hook scans each cell and caches the feature for the qualifying elements in a
 * map. extract then only looks elements up, and the completion hook clears the map. init must run
 * first, because it creates the map and registers the element-to-cell coverage cache.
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

@DependsOn({Cell.class, Token.class})
@FeatureName(CellTypeSpecialCharOnlyFE.FEATURE_NAME)
public class CellTypeSpecialCharOnlyFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "SpclChrCll";
    // Matches one or more ASCII punctuation marks, em dashes or whitespace characters.
    // String.matches requires the whole text to match, so "--" and "  " qualify but "-a" and the
    // empty string do not.
    private static final String SPECIAL_CHARS_PATTERN = "[\\p{Punct}—\\s]+";
    private static final Feature EXISTING_FEATURE = new Feature(FEATURE_NAME, 1.0d);

    private Map<T, List<Feature>> featureFocusElements;

    @OnInit
    public void init(final CacheBuilder cacheBuilder, final Class<T> elementClass) {
        this.featureFocusElements = new HashMap<>();
        cacheBuilder.covered(elementClass, Cell.class);
    }

    @OnDocumentStart
    public void documentStart(final Document document, final Class<T> elementClass) {
        document
                .findAll(Cell.class)
                .forEach(cell -> {
                    List<T> focusElements = ElementExtractorUtil.findAllFocusElements(document, elementClass, cell);
                    // A cell with no focus elements yields true here but marks nothing, because
                    // the loop below has no elements to mark.
                    boolean result = allElementsSpecialCharOnly(focusElements);
                    if (result) {
                        focusElements.forEach(focusElement -> featureFocusElements.put(focusElement, Collections.singletonList(EXISTING_FEATURE)));
                    }
                });
    }

    @Override
    public Collection<Feature> extract(final Document document, final T element) {
        // Elements missing from the map, such as those in cells that hold any ordinary text, get
        // an empty list rather than null.
        return featureFocusElements.getOrDefault(element, Collections.emptyList());
    }

    @OnDocumentComplete
    public void documentComplete() {
        // Clearing stops entries from one document being returned for the next, since the map keys
        // are element objects of the current document.
        featureFocusElements.clear();
    }

    private boolean allElementsSpecialCharOnly(List<T> focusElements) {
        for (T element : focusElements) {
            String text = element.getText();
            // Stops at the first element with other text, so a single word such as "Total" beside
            // a "—" disqualifies the whole cell.
            if (!isSpecialCharOnly(text)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSpecialCharOnly(String str) {
        return str.matches(SPECIAL_CHARS_PATTERN);
    }

}
