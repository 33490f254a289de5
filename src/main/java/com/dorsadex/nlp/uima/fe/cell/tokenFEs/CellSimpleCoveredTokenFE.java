/*
 * Gives every focus element inside a table cell one binary feature per distinct token of that
 * cell, named by the extractor prefix plus the token's trimmed lowercase text. onStart fills a
 * span-keyed map for the document, extract turns the stored set into features, and onComplete
 * clears the map before the next document.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class CellSimpleCoveredTokenFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    /**
     * Map from (begin,end) to lowercased texts of the cell tokens
     */
    private Map<Pair<Integer, Integer>, Collection<String>> featureMap = new TreeMap<>();

    public CellSimpleCoveredTokenFE() {
        super("CellSimpleCoveredTokenFE_");
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);
        Map<CellAnnotation, Collection<Token>> cellToLines = doc.indexCovered(CellAnnotation.class, Token.class);
        for (Map.Entry<CellAnnotation, Collection<Token>> entry : cellToLines.entrySet()) {
            CellAnnotation cell = entry.getKey();
            Collection<Token> tokens = entry.getValue();

            // Blank tokens are dropped and the rest collected into a set, so repeats count once:
            // "Qty", "qty", "5" give {"qty","5"}; the set's order is not fixed.
            Collection<String> tokensNonEmpty = tokens.stream()
                    .filter(token -> {
                        String txt = token.getCoveredText().trim();
                        return !txt.isEmpty();
                    })
                    .map(token -> token.getCoveredText().trim().toLowerCase())
                    .collect(Collectors.toSet());

            // Every cell gets an entry even when its set is empty, and a later cell overwrites a
            // shared span.
            if (CellAnnotation.class.isAssignableFrom(focusClass))
                featureMap.put(Pair.of(cell.getBegin(), cell.getEnd()), tokensNonEmpty);
            else
                for (Annotation token : doc.selectCovered(focusClass, cell))
                    featureMap.put(Pair.of(token.getBegin(), token.getEnd()), tokensNonEmpty);

        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T annot) throws FeatureExtractorException {
        Collection<String> toks = featureMap.get(Pair.of(annot.getBegin(), annot.getEnd()));
        if (toks != null) {
            // E.g. token "qty" gives "CellSimpleCoveredTokenFE_qty" with string value "1"; an
            // empty set gives an empty list.
            return toks.stream().map(t -> new Feature(
                    this.getName() + t,
                    "1")
            ).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
}
