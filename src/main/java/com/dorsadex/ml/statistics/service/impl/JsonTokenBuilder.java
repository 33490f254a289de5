/*
 * Turns one parsed JSON record into a Token linked to its sequence. The gold and extracted class
 * strings are each split into a label and a span suffix by the inherited helpers, and specifySpan
 * then sets the token's span information using both raw class strings.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.domain.Sequence;
import com.dorsadex.ml.statistics.domain.Token;
import com.dorsadex.ml.statistics.json.JsonRecord;

import org.springframework.stereotype.Service;

@Service
public class JsonTokenBuilder extends AbstractTokenBuilder {
    public Token buildToken(Sequence sequence, JsonRecord result) {
        Token token = new Token();
        token.setToken(result.getToken());
        token.setNormalizedToken(result.getNormalizedToken());

        String goldClass = result.getGoldClass();
        String extractedClass = result.getExtractedClass();

        token.setGoldLabel(getLabelWithoutSuffix(goldClass));
        token.setModelLabel(getLabelWithoutSuffix(extractedClass));

        token.setGoldSuffix(getSpanSuffix(goldClass));
        token.setModelSuffix(getSpanSuffix(extractedClass));

        token.setProbability(result.getScore());
        token.setSequence(sequence);

        specifySpan(sequence, goldClass, extractedClass, token);

        return token;
    }
}
