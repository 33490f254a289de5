/*
 * Marks each focus element whose whitespace-separated tokens are all numbers with the "NmbrCll"
 * feature. At document start it visits every cell, gets the cell's focus elements through
 * ElementExtractorUtil, and checks each element by itself. Results are keyed by Position, so
 * extract finds them through Position.of on the element it is given. onComplete clears the map
 * between documents.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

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
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@FeatureName("NmbrCll")
@DependsOn(Cell.class)
public class CellTypeNumberOnlyFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "NmbrCll";

    /**
     * Keyed by Position.of(element) rather than by the element, so lookup depends on position, not
     * on the element object.
     */
    private Map<Position, List<Feature>> features;


    public CellTypeNumberOnlyFE() {
        features = new HashMap<>();
    }

    @OnInit
    public void init(CacheBuilder cache, Class<F> targetAnnotationClass) {
        // Asks for a lookup in both directions between the target type and Cell.
        cache.bidirectional(targetAnnotationClass, Cell.class);
    }


    @OnDocumentStart
    public void onStart(Document document, Class<F> targetAnnotationClass) {
        document.findAll(Cell.class).forEach(cell -> {
            List<F> allFocusElements = ElementExtractorUtil
                    .findAllFocusElements(document, targetAnnotationClass, cell);
            allFocusElements.forEach(this::addNumberFeature);
        });
    }

    @Override
    public Collection<Feature> extract(Document document, F focusElement) {
        return features.getOrDefault(Position.of(focusElement), Collections.emptyList());
    }

    @OnDocumentComplete
    public void onComplete(){
        features.clear();
    }

    private void addNumberFeature(F focusElement) {
        // Default delimiters: space, tab, newline, carriage return and form feed.
        StringTokenizer tokenizer = new StringTokenizer(focusElement.getText());
        // Empty or whitespace-only text has no tokens and gets no feature.
        if (!tokenizer.hasMoreTokens()) {
            return;
        }

        boolean allTokensAreNumbers = true;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // The first token rejected by isNumber ends the check, so "12 34" qualifies only if
            // isNumber accepts both tokens.
            if(!Utilities.isNumber(token)){
                allTokensAreNumbers = false;
                break;
            }
        }

        if (allTokensAreNumbers)
            features.put(Position.of(focusElement), Collections.singletonList(new Feature(FEATURE_NAME, 1.0)));
    }
}
