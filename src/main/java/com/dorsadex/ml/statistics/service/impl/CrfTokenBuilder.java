/*
 * Turns one extracted CRF record into a Token. It stores the labels with their span marker
 * removed, the marker letters, the probability and the sequence, then calls specifySpan. The
 * setters have to run before specifySpan, because its match check reads these values back from the
 * token.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.domain.Sequence;
import com.dorsadex.ml.statistics.domain.Token;

import org.springframework.stereotype.Service;

@Service
public class CrfTokenBuilder extends AbstractTokenBuilder {


    public Token buildToken(Sequence sequence, CrfParserService.CSVExtractor.RecordBean recordBean) {
        Token token = new Token();
        token.setToken(recordBean.token);
        token.setNormalizedToken(recordBean.normalizedToken);
        // Labels that are not spans, such as "O", become null here, and CrfParserService skips a
        // token whose labels are both null.
        token.setGoldLabel(getLabelWithoutSuffix(recordBean.goldLabel));
        token.setModelLabel(getLabelWithoutSuffix(recordBean.modelLabel));
        token.setGoldSuffix(getSpanSuffix(recordBean.goldLabel));
        token.setModelSuffix(getSpanSuffix(recordBean.modelLabel));
        token.setProbability(recordBean.probability);
        token.setSequence(sequence);
        specifySpan(sequence, recordBean.goldLabel, recordBean.modelLabel, token);
        return token;
    }
}
