/*
 * Groups labelled tokens into gold and model spans, using labels in either suffix style (PER_F,
 * PER_M, PER_L, PER_S) or prefix style (B-, I-, E-, S-). Subclasses build a Token and then call
 * specifySpan once per token, in file order. A start or single label creates and saves a Span and
 * keeps it in a per-thread holder, continuation labels reuse it, and an end or single label saves
 * it again and clears the holder. Gold and model spans are tracked separately, and a span stays
 * matched only while each of its tokens agrees on label and suffix. Because the holders are
 * thread-local, one sequence's tokens must all be fed on the same thread.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.dao.SpanRepository;
import com.dorsadex.ml.statistics.domain.Sequence;
import com.dorsadex.ml.statistics.domain.Span;
import com.dorsadex.ml.statistics.domain.Token;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTokenBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractTokenBuilder.class);
    public static final Pattern SPAN_MATCHER = Pattern.compile(".+_F|.+_M|.+_L$|.+_S|^B-.+|^I-.+|^E-.+|^S-.+");
    /**
     * An S marker appears in both this pattern and the end pattern, so a single-token span is
     * opened and closed within the same call.
     */
    public static final Pattern START_OR_SINGLE_SPAN_MATCHER = Pattern.compile(".+_F$|.+_S$|^B-.+|^S-.+");
    public static final Pattern END_OR_SINGLE_SPAN_MATCHER = Pattern.compile(".+_L$|.+_S$|^E-.+|^S-.+");

    @Autowired
    private SpanRepository spanRepository;

    /**
     * Each holder keeps the span that is still open between calls on this thread, and is cleared
     * once an end or single label is seen.
     */
    private ThreadLocal<Span> goldSpanHolder = new ThreadLocal<>();
    private ThreadLocal<Span> modelSpanHolder = new ThreadLocal<>();

    public void specifySpan(Sequence sequence, String goldLabel, String modelLabel, Token token) {
        Span goldSpan;
        // The span is saved at once so it has a persistent identity before tokens refer to it. It
        // starts as matched and can only be lowered to false afterwards.
        if (isStartSpanOrSingleSpan(goldLabel)) {
            goldSpan = new Span(Span.Type.GOLD, sequence);
            goldSpan.setSpanClass(getLabelWithoutSuffix(goldLabel));
            goldSpan.setMatched(true);
            goldSpan = spanRepository.save(goldSpan);
            goldSpanHolder.set(goldSpan);
        } else {
            // This is null when no span is open, so a continuation label with no earlier start
            // reaches the error branch below.
            goldSpan = goldSpanHolder.get();
        }
        if (isSpan(goldLabel)) {
            if (goldSpan == null) {
                LOG.error("Wrong Span structure for {}", token);
            }
            token.setGoldSpan(goldSpan);
        }

        Span modelSpan;
        if (isStartSpanOrSingleSpan(modelLabel)) {
            modelSpan = new Span(Span.Type.MODEL, sequence);
            modelSpan.setSpanClass(getLabelWithoutSuffix(modelLabel));
            modelSpan.setMatched(true);
            modelSpan = spanRepository.save(modelSpan);
            modelSpanHolder.set(modelSpan);
        } else {
            modelSpan = modelSpanHolder.get();
        }
        if (isSpan(modelLabel)) {
            if (modelSpan == null) {
                LOG.error("Wrong Span structure for {}", token);
            }
            token.setModelSpan(modelSpan);
        }


        // The result depends on the stripped labels and suffixes that the caller must already have
        // set on the token. For example, gold PER_M against model PER_L gives suffix M against L,
        // so both spans become unmatched for good.
        boolean matched = tokenMatch(token);
        if(goldSpan != null) {
            goldSpan.setMatched(goldSpan.isMatched() && matched);
        }
        if(modelSpan != null) {
            modelSpan.setMatched(modelSpan.isMatched() && matched);
        }

        // Saving again here stores the final matched flag, and clearing the holder means that a
        // later token has no open span until a new start label appears.
        if (isEndSpanOrSingleSpan(goldLabel)) {
            if(goldSpan != null) {
                spanRepository.save(goldSpan);
            }
            goldSpanHolder.remove();
        }
        if (isEndSpanOrSingleSpan(modelLabel)) {
            if(modelSpan != null) {
                spanRepository.save(modelSpan);
            }
            modelSpanHolder.remove();
        }
    }

    private boolean tokenMatch(Token token) {
        // A token labelled on only one side counts as a mismatch, so the span on the other side
        // becomes unmatched.
        if(token.getGoldLabel() == null || token.getModelLabel() == null) {
            return false;
        }
        if(token.getGoldSuffix() == null || token.getModelSuffix() == null) {
            return false;
        }
        return (token.getGoldSuffix().equals(token.getModelSuffix())) && token.getGoldLabel().equals(token.getModelLabel());
    }

    private boolean isStartSpanOrSingleSpan(String label) {
        // These two checks return false on a null label, but isSpan has no null check.
        return label != null && START_OR_SINGLE_SPAN_MATCHER.matcher(label).matches();
    }

    private boolean isEndSpanOrSingleSpan(String label) {
        return label != null && END_OR_SINGLE_SPAN_MATCHER.matcher(label).matches();
    }

    protected boolean isSpan(String goldLabel) {
        return SPAN_MATCHER.matcher(goldLabel).matches();
    }

    protected String getLabelWithoutSuffix(String label) {
        if (isSpan(label)) {
            // For "PER_F" the groups are "PER", "_F" and "", which gives "PER". For "B-LOC" they
            // are "", "B-" and "LOC", which gives "LOC". A label that is not a span, such as "O",
            // gives null.
            return label.replaceAll("(.*)(_F$|_M$|_L$|_S$|B-|I-|E-|S-)(.*)", "$1$3");
        } else {
            return null;
        }
    }

    protected Character getSpanSuffix(String label) {
        if (isSpan(label)) {
            // For "PER_F" only group 1 matches, and the unmatched group 2 is replaced by nothing,
            // which leaves "F". For "B-LOC" the result is "B".
            return label.replaceAll("^(?:.+_([FMLS])|([BIES])-.+)$", "$1$2").charAt(0);
        } else {
            return null;
        }
    }

}
