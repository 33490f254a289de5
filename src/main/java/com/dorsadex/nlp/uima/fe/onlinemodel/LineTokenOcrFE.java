/*
 * Reads the tokens of the first line covering the focus element and keeps those lying entirely on
 * the configured side of it. It emits up to count indicator features, each carrying the side, the
 * token's rank from the element and the token text.
 */
package com.dorsadex.nlp.uima.fe.onlinemodel;

import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The texts of up to {@code count} tokens of the focus element's line on the given side of it, nearest first:
 * {@code LineTokenOcr_<LEFT|RIGHT>_<distance>_<lower cased text>} with value 1, distance counted from 1.
 */
@DependsOn({Line.class, Token.class})
@FeatureName(LineTokenOcrFE.FEATURE_NAME)
public class LineTokenOcrFE implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "LineTokenOcr";

    private final int count;
    private final ContextDirection direction;

    public LineTokenOcrFE(int count, ContextDirection direction) {
        this.count = count;
        this.direction = direction;
    }

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        // Only the first covering line is used; an element outside every line gives no features.
        List<Line> lines = document.findCovering(Line.class, element);
        if (lines.isEmpty()) {
            return Collections.emptyList();
        }
        Line line = lines.get(0);
        List<Token> sideTokens = new ArrayList<>();
        for (Token token : document.findCovered(Token.class, line)) {
            // Comparing token end to element begin (and token begin to element end on the right)
            // drops tokens that overlap the element. Adding LEFT tokens at index 0 reverses the
            // order in which findCovered lists them, so for tokens listed left to right the
            // nearest ends up first.
            if (direction == ContextDirection.LEFT && token.getEnd() <= element.getBegin()) {
                sideTokens.add(0, token);
            } else if (direction == ContextDirection.RIGHT && token.getBegin() >= element.getEnd()) {
                sideTokens.add(token);
            }
        }
        List<Feature> features = new ArrayList<>();
        // Example: for the line "Total due 42 EUR", element "42", LEFT and count 2, sideTokens
        // becomes [due, Total], giving LineTokenOcr_LEFT_1_due and LineTokenOcr_LEFT_2_total. A
        // count of 0 or less yields no features.
        for (int i = 0; i < Math.min(count, sideTokens.size()); i++) {
            features.add(new Feature(String.join("_", FEATURE_NAME, direction.name(), String.valueOf(i + 1),
                    sideTokens.get(i).getText().trim().toLowerCase()), 1D));
        }
        return features;
    }
}
