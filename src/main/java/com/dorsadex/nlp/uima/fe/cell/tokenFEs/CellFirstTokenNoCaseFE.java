/*
 * Gives each focus element inside a table cell one binary feature naming the cell's first
 * meaningful token, lowercased and stripped of surrounding punctuation, with numbers folded into
 * one shared value. init asks the cache for tokens under cells and for links between focus
 * elements and cells. onStart walks every cell once per document and fills the position-keyed map,
 * and extract only looks that map up. onComplete empties it, so positions from one document never
 * reach the next, and extract returns nothing unless onStart ran first.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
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
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * This FE finds first token in each cell and returns it as a feature
 */
@Deprecated
@DependsOn({Cell.class, Token.class})
@FeatureName(CellFirstTokenNoCaseFE.FEATURE_NAME)
public class CellFirstTokenNoCaseFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "FCITIC";

    // Character class of punctuation and whitespace; the three patterns below anchor it at the
    // start, at the end, or at both, the last matching a string made only of such characters.
    private static final String SPECIAL_CHARS_PATTERN = "[`\\-=\\[\\]\\;',./~!@#$%^&*()_+{}|:\"<>?\\s]+";
    private static final String SPECIAL_CHARS_START_PATTERN = "^" + SPECIAL_CHARS_PATTERN;
    private static final String SPECIAL_CHARS_END_PATTERN = SPECIAL_CHARS_PATTERN + "$";
    private static final String SPECIAL_CHARS_START_END_PATTERN = SPECIAL_CHARS_START_PATTERN + "$";

    private static final String PRICE_FEATURE_SUFFIX = "WK_NumToken";

    private Map<Position, List<Feature>> features = new HashMap<>();

    @OnInit
    public void init(CacheBuilder cache, Class<F> focusClass) {
        cache.covered(Token.class, Cell.class);
        cache.bidirectional(focusClass, Cell.class);
    }

    @OnDocumentStart
    public void onStart(Document doc, Class<F> focusClass) {
        Map<Cell, Collection<Token>> cellCoveringTokens = doc.findAllCovered(Cell.class, Token.class);
        for (Map.Entry<Cell, Collection<Token>> cellTokensEntry : cellCoveringTokens.entrySet()) {

            Optional<String> tokenOptional = findFirstNormalizedText(cellTokensEntry);

            if (tokenOptional.isPresent()) {
                String firstToken = tokenOptional.get();

                String normalizedToken = normalizeToken(firstToken);

                // E.g. a first token "(Total:" is lowercased to "(total:", loses its leading "("
                // and trailing ":", and becomes the feature "FCITIC_total" with value 1.0.
                Feature feature = new Feature(StringUtils.join(FEATURE_NAME, "_", normalizedToken), 1.0);
                Cell currentCell = cellTokensEntry.getKey();
                addFeatureToCellElements(doc, currentCell, feature, focusClass);
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, F feElement) {
        return features.getOrDefault(Position.of(feElement), Collections.emptyList());
    }

    @OnDocumentComplete
    public void onComplete() {
        features.clear();
    }

    // Tokens made only of punctuation or whitespace are skipped, so the first token of a cell
    // reading "-- Total" is "total"; the Optional is empty when the cell has no tokens or every
    // one is skipped, and such a cell adds no feature.
    private Optional<String> findFirstNormalizedText(Map.Entry<Cell, Collection<Token>> cellTokensEntry) {
        return cellTokensEntry.getValue().stream()
                .filter(token -> {
                    String text = token.getText();
                    return !isOnlySpecialChars(text);
                })
                .findFirst()
                .map(token -> token.getText().trim().toLowerCase());
    }

    private static String normalizeToken(String token) {
        // Every token that Utilities.isNumber accepts maps to the same fixed value, so all numeric
        // first tokens share one feature instead of one per number.
        if (Utilities.isNumber(token)) {
            return PRICE_FEATURE_SUFFIX;
        }
        return token.replaceFirst(SPECIAL_CHARS_START_PATTERN, "")
                .replaceFirst(SPECIAL_CHARS_END_PATTERN, "");
    }

    private static boolean isOnlySpecialChars(String text) {
        return text.matches(SPECIAL_CHARS_START_END_PATTERN);
    }

    private void addFeatureToCellElements(Document doc, Cell currentCell, Feature feature, Class<F> focusClass) {
        List<F> focusElements = ElementExtractorUtil.findAllFocusElements(doc, focusClass, currentCell);
        // putIfAbsent keeps the first feature an element receives, so an element found under
        // several cells keeps that of the cell reached first in the map's iteration.
        focusElements.forEach(element ->
                features.putIfAbsent(Position.of(element), Collections.singletonList(feature)));
    }
}
