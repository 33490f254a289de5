/*
 * Gives focus elements inside a table cell a feature holding the text of the cell's last non-blank
 * token, with case kept, through both a UIMA annotation API and an SDK element API. Each API has
 * its own map, filled in its document-start hook, read in its extract and emptied in its complete
 * hook. Extract therefore returns nothing unless the start hook has run for the same document.
 * collectLastTokens is also called by the case-insensitive extractor, which passes a lowercasing
 * normalizer instead of identity.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class CellLastTokenFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "LastTokenInCell";

    /**
     * Map from (begin,end) to text
     */
    private Map<Position, String> featureMap = new TreeMap<>();

    /**
     * The same texts for the SDK model elements, keyed by focus element.
     */
    private Map<Element, String> elementFeatureMap = new HashMap<>();

    public CellLastTokenFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);
        Map<CellAnnotation, Collection<Token>> cellToLines = doc.indexCovered(CellAnnotation.class, Token.class);
        for (Map.Entry<CellAnnotation, Collection<Token>> entry : cellToLines.entrySet()) {
            CellAnnotation cell = entry.getKey();
            Collection<Token> tokens = entry.getValue();

            // Trims each token, drops empty ones, and reduce keeps the last survivor; e.g. tokens
            // "Net", "Amount", " " give "Amount". A cell with only blank tokens or none adds no
            // entry.
            tokens.stream()
                    .map(Annotation::getCoveredText)
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .reduce((a, b) -> b)
                    .ifPresent(lastToken -> {
                        // A cell-typed focus is keyed by the cell's own position; any other focus
                        // type is keyed by each of its annotations inside the cell, and a later
                        // cell overwrites a shared position.
                        if (CellAnnotation.class.isAssignableFrom(focusClass))
                            featureMap.put(Position.of(cell), lastToken);
                        else
                            for (Annotation token : doc.selectCovered(focusClass, cell))
                                featureMap.put(Position.of(token), lastToken);
                    });

        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T annot) throws FeatureExtractorException {
        String txt = featureMap.get(Position.of(annot));
        if (txt != null) {
            // The UIMA feature keeps the text as its value under the bare name, e.g. name
            // "LastTokenInCell" with value "Amount".
            return Collections.singletonList(new Feature(
                    this.getName(),
                    txt
            ));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Clears the offset map so the next document starts empty; the element map is cleared
        // separately by onDocumentComplete.
        featureMap.clear();
    }

    @OnInit
    public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
        cache.covered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, Cell.class);
        // Registers the token-in-cell and focus-to-cell relations that collectLastTokens queries.
        cache.bidirectional(focusClass, Cell.class);
    }

    @OnDocumentStart
    public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document doc, Class<? extends Element> focusClass) {
        // The identity normalizer keeps each token's original case.
        collectLastTokens(doc, focusClass, UnaryOperator.identity(), elementFeatureMap);
    }

    /**
     * Puts, for the focus elements of every cell, the cell's last non-blank token text (after {@code normalizer}).
     */
    static void collectLastTokens(com.dorsadex.vds.sdk.api.nlp.model.Document doc, Class<? extends Element> focusClass,
            UnaryOperator<String> normalizer, Map<Element, String> lastTokens) {
        // The normalizer runs before trimming and blank filtering. Each focus element found in the
        // cell is then set to the last result, and an element under several cells keeps the value
        // of the last cell iterated.
        doc.findAllCovered(Cell.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class).forEach((cell, tokens) ->
                tokens.stream()
                        .map(Element::getText)
                        .map(normalizer)
                        .map(String::trim)
                        .filter(StringUtils::isNotEmpty)
                        .reduce((a, b) -> b)
                        .ifPresent(lastToken -> ElementExtractorUtil.findAllFocusElements(doc, focusClass, cell)
                                .forEach(element -> lastTokens.put(element, lastToken))));
    }

    /**
     * An SDK feature holds a number, so the token text goes into the name: "&lt;name&gt;_&lt;token&gt;"
     * with value 1.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document doc, Element element) {
        String txt = elementFeatureMap.get(element);
        if (txt == null) {
            return Collections.emptyList();
        }
        // E.g. last token "Amount" gives "LastTokenInCell_Amount" with value 1.0.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(this.getName() + "_" + txt, 1.0));
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        // Only the element map is cleared here; the offset map is emptied by onComplete.
        elementFeatureMap.clear();
    }
}
