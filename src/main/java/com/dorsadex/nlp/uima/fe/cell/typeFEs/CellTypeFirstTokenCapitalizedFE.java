/*
 * Gives a single feature with value 1.0 to each focus element found in a cell whose first covered
 * token begins with a capital A–Z. init registers the covered lookups, documentStart fills the
 * shared map for the whole document, extract only reads it, and documentComplete empties it, so
 * extract answers only between the start and completion of one document.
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

@FeatureName(CellTypeFirstTokenCapitalizedFE.FEATURE_NAME)
@DependsOn({Cell.class, Token.class})
public class CellTypeFirstTokenCapitalizedFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "FrstTknCptl";
    // Tested after trimming: " Total" becomes "Total" and matches, while "1st" and non-ASCII
    // capitals such as "É" do not.
    private static final String CAPITALIZED_WORD_PATTERN = "^[A-Z].*";

    private Map<T, List<Feature>> focusedElementFeatures;

    @OnInit
    public void init(CacheBuilder cacheBuilder, Class<T> focusedElementClass) {
        focusedElementFeatures = new HashMap<>();
        // These caches serve the two covered lookups documentStart makes per cell.
        cacheBuilder.covered(focusedElementClass, Cell.class);
        cacheBuilder.covered(Token.class, Cell.class);
    }

    @OnDocumentStart
    public void documentStart(Document document, Class<T> focusedElementClass) {
        final Collection<Cell> cells = document.findAll(Cell.class);
        // One feature instance is shared by all marked elements.
        final Feature feature = new Feature(FEATURE_NAME, 1.0);

        for (Cell cell : cells) {
            List<Token> tokens = document.findCovered(Token.class, cell);
            if (startsWithCapitalizedToken(tokens)) {
                List<T> focusElements = ElementExtractorUtil.findAllFocusElements(document, focusedElementClass, cell);
                focusElements.forEach(focusElement -> {
                    // A repeated put overwrites, so an element reached from several cells still
                    // carries exactly one feature.
                    focusedElementFeatures.put(focusElement, Collections.singletonList(feature));
                });
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, T focusedElement) {
        // Elements never marked get an empty list rather than null.
        return focusedElementFeatures.getOrDefault(focusedElement, Collections.emptyList());
    }

    @OnDocumentComplete
    public void documentComplete() {
        focusedElementFeatures.clear();
    }

    private boolean startsWithCapitalizedToken(List<Token> tokens) {
        // Cells with no tokens are never marked.
        if (tokens.isEmpty()) {
            return false;
        }

        // Only the first token in the list findCovered returns is tested.
        Token firstToken = tokens.get(0);
        String word = firstToken.getText();
        return isCapitalizedWord(word);
    }

    private static boolean isCapitalizedWord(String word) {
        word = word.trim();
        return word.matches(CAPITALIZED_WORD_PATTERN);
    }

}
