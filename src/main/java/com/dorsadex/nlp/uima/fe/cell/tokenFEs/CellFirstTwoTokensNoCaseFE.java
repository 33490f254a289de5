/*
 * Gives focus elements inside a table cell a feature naming the cell's first two non-blank tokens,
 * lowercased, through two extractor APIs at once. The UIMA path (onStart, extract with an
 * annotation, onComplete) stores each pair by begin and end offsets. The SDK path (onInit,
 * onDocumentStart, extract with an Element, onDocumentComplete) stores it by element. Each path's
 * start hook must run before its extract, and each complete hook clears only its own map.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class CellFirstTwoTokensNoCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "FirstTwoCaseInsensitiveTokensInCell_";

    /**
     * Map from (begin,end) to pair&lt;left,right&gt; token values
     */
    private Map<Pair<Integer, Integer>, Pair<String, String>> featureMap = new TreeMap<>();

    /**
     * The same pairs for the SDK model elements, keyed by focus element.
     */
    private Map<Element, Pair<String, String>> elementFeatureMap = new HashMap<>();

    public CellFirstTwoTokensNoCaseFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);
        Map<CellAnnotation, Collection<Token>> cellToLines = doc.indexCovered(CellAnnotation.class, Token.class);
        for (Map.Entry<CellAnnotation, Collection<Token>> entry : cellToLines.entrySet()) {
            CellAnnotation cell = entry.getKey();
            Collection<Token> tokens = entry.getValue();
            // A cell with no non-blank token gives null and is skipped, so the elements in it get
            // no feature.
            Pair<String, String> firstTwoTokens = firstTwoNonBlankTokens(tokens);

            if (firstTwoTokens == null) continue;

            // For a cell-typed focus the cell's own span is the key; otherwise each focus
            // annotation inside the cell is keyed by its span, and a later cell overwrites an
            // earlier entry for the same span.
            if (CellAnnotation.class.isAssignableFrom(focusClass))
                featureMap.put(Pair.of(cell.getBegin(), cell.getEnd()), firstTwoTokens);
            else
                for (Annotation token : doc.selectCovered(focusClass, cell))
                    featureMap.put(Pair.of(token.getBegin(), token.getEnd()), firstTwoTokens);
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T annot) throws FeatureExtractorException {
        // Lookup is by span alone, so any annotation with the same begin and end as a stored one
        // receives its pair.
        Pair<String, String> pair = featureMap.get(Pair.of(annot.getBegin(), annot.getEnd()));
        if (pair != null) {
            // E.g. pair ("unit","price") gives "FirstTwoCaseInsensitiveTokensInCell_unit_price"
            // with string value "1"; no separator is added after the prefix because FEATURE_NAME
            // already ends in "_".
            return Collections.singletonList(new Feature(
                    this.getName() + pair.getLeft() + "_" + pair.getRight(),
                    "1"
            ));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Trims and lowercases each token, drops those left empty and keeps at most two. It returns
     * null when none remain and an empty right side when only one does, e.g. tokens "Total" and "
     * " give ("total","").
     */
    private static Pair<String, String> firstTwoNonBlankTokens(Collection<Token> tokens) {
        List<String> textualTokens =
                tokens.stream()
                        .filter(token -> {
                            String txt = token.getCoveredText().trim().toLowerCase();
                            return !txt.isEmpty();
                        })
                        .limit(2)
                        .map(token -> token.getCoveredText().trim().toLowerCase())
                        .collect(Collectors.toList());
        if (textualTokens.size() <= 0) return null;
        String left = textualTokens.get(0);
        String right = "";
        if (textualTokens.size() == 2) right = textualTokens.get(1);
        return Pair.of(left, right);
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    @OnInit
    public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
        // Registers the token-in-cell and focus-to-cell relations that onDocumentStart queries
        // through findAllCovered and findAllFocusElements.
        cache.covered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, Cell.class);
        cache.bidirectional(focusClass, Cell.class);
    }

    @OnDocumentStart
    public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document doc, Class<? extends Element> focusClass) {
        // Applies the same first-two rule to SDK tokens; every focus element found in the cell
        // gets the pair, and a later cell replaces it.
        doc.findAllCovered(Cell.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class).forEach((cell, tokens) -> {
            List<String> textualTokens = tokens.stream()
                    .map(token -> token.getText().trim().toLowerCase())
                    .filter(txt -> !txt.isEmpty())
                    .limit(2)
                    .collect(Collectors.toList());
            if (textualTokens.isEmpty()) return;
            Pair<String, String> firstTwoTokens = Pair.of(textualTokens.get(0), textualTokens.size() == 2 ? textualTokens.get(1) : "");
            ElementExtractorUtil.findAllFocusElements(doc, focusClass, cell)
                    .forEach(element -> elementFeatureMap.put(element, firstTwoTokens));
        });
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document doc, Element element) {
        Pair<String, String> pair = elementFeatureMap.get(element);
        if (pair == null) {
            return Collections.emptyList();
        }
        // The SDK feature carries a number, so the pair stays in the name, as in the UIMA path,
        // and the value is 1.0.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(
                this.getName() + pair.getLeft() + "_" + pair.getRight(), 1.0));
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        // Only the element map is cleared here; the offset map is emptied by onComplete.
        elementFeatureMap.clear();
    }
}
