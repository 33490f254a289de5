/*
 * Turns one JsonRecord into Token objects, one per label position, and saves up to one MODEL and
 * one GOLD Span for the sequence. Labels come from the pipe-separated extracted and gold class
 * strings. Each token's text is pulled out of the record's features string by a regular expression
 * built from its two labels. The tokens are returned unsaved for the caller to persist.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.dao.SpanRepository;
import com.dorsadex.ml.statistics.domain.Sequence;
import com.dorsadex.ml.statistics.domain.Span;
import com.dorsadex.ml.statistics.domain.Token;
import com.dorsadex.ml.statistics.json.JsonRecord;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SvmTokenBuilder extends AbstractTokenBuilder {

    @Autowired
    private SpanRepository spanRepository;

    /**
     * MessageFormat fills {0} with the gold label and {1} with the model label; labels go in
     * unescaped, so regex characters in a label act as regex, and a null label becomes the text
     * null.
     */
    private static final String TOKEN_VALUE_MATCHER = ".+({0}|{1})--\\[(.+?)\\].*";
    /**
     * Label meaning that side has no span.
     */
    private static final String EMPTY_VALUE = "O";
    private static final String TOKEN_SPLITTER = "\\|";

    public List<Token> buildToken(Sequence sequence, JsonRecord result) throws IOException {
        ArrayList<Token> tokens = new ArrayList<>();

        Span goldSpan = null, modelSpan = null;
        String[] modelLabels = result.getExtractedClass().split(TOKEN_SPLITTER);
        String[] goldLabels = result.getGoldClass().split(TOKEN_SPLITTER);

        // Suffixes are read before the first labels are stripped of them; only the first label on
        // each side is stripped.
        Character goldSuffix = getSpanSuffix(goldLabels[0]), modelSuffix = getSpanSuffix(modelLabels[0]);
        // The model side is checked first and an O there becomes an all-null array as long as the
        // gold labels; the gold side then sizes its null array from that result, so gold O with
        // model X|Y gives two tokens with null gold labels.
        if (EMPTY_VALUE.equals(modelLabels[0])) {
            modelLabels = new String[goldLabels.length];
        } else {
            modelLabels[0] = getLabelWithoutSuffix(modelLabels[0]);
            modelSpan = new Span(Span.Type.MODEL, sequence);
            // The span keeps the full unsplit class string, not the individual labels.
            modelSpan.setSpanClass(result.getExtractedClass());
            spanRepository.save(modelSpan);
        }
        if (EMPTY_VALUE.equals(goldLabels[0])) {
            goldLabels = new String[modelLabels.length];
        } else {
            goldLabels[0] = getLabelWithoutSuffix(goldLabels[0]);
            goldSpan = new Span(Span.Type.GOLD, sequence);
            goldSpan.setSpanClass(result.getGoldClass());
            spanRepository.save(goldSpan);
        }
        // Matched is set after both spans were saved and only means that both sides carry a span.
        if (modelSpan != null && goldSpan != null) {
            modelSpan.setMatched(true);
            goldSpan.setMatched(true);
        }
        // The token count follows the model side; when both sides have labels, the gold side needs
        // at least as many, or goldLabels[i] runs out of range.
        for (int i = 0; i < modelLabels.length; i++) {
            Token token = new Token();
            MessageFormat formatPattern = new MessageFormat(TOKEN_VALUE_MATCHER);
            String tokenMatcher = formatPattern.format(new Object[]{goldLabels[i], modelLabels[i]});
            // Greedy .+ picks the last place where either label is followed by --[, and the text
            // up to the next ] becomes the token; if the features string does not match, it is
            // kept whole as the token value.
            String tokenValue = result.getFeatures().replaceAll(tokenMatcher, "$2");
            token.setGoldLabel(goldLabels[i]);
            token.setModelLabel(modelLabels[i]);
            // Each suffix comes from the first label of its own side, and is null for "O".
            token.setGoldSuffix(goldSuffix);
            token.setModelSuffix(modelSuffix);
            // Every token gets the record's overall score, not the sentence score stored on the
            // sequence.
            token.setProbability(result.getScore());
            token.setToken(tokenValue);
            token.setSequence(sequence);
            token.setGoldSpan(goldSpan);
            token.setModelSpan(modelSpan);
            tokens.add(token);
        }
        return tokens;
    }
}
