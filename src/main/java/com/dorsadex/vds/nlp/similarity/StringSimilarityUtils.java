/*
 * Exposes each similarity measure as a static method over two strings. The no-argument forms reuse
 * one shared instance per measure, built with default parameters when the class initializes. The
 * overloads taking k or n build a fresh instance on every call, so a custom gram size costs an
 * allocation each time. Every call goes through AbstractStringSimilarity.similarity, so a null
 * argument throws IllegalArgumentException and equal strings return 1.
 */
package com.dorsadex.vds.nlp.similarity;

import com.dorsadex.vds.nlp.similarity.impl.Cosine;
import com.dorsadex.vds.nlp.similarity.impl.DamerauLevenshtein;
import com.dorsadex.vds.nlp.similarity.impl.Jaccard;
import com.dorsadex.vds.nlp.similarity.impl.JaroWinkler;
import com.dorsadex.vds.nlp.similarity.impl.Levenshtein;
import com.dorsadex.vds.nlp.similarity.impl.LongestCommonSubsequence;
import com.dorsadex.vds.nlp.similarity.impl.MetricLcs;
import com.dorsadex.vds.nlp.similarity.impl.NGram;
import com.dorsadex.vds.nlp.similarity.impl.NormalizedLevenshtein;
import com.dorsadex.vds.nlp.similarity.impl.QGram;
import com.dorsadex.vds.nlp.similarity.impl.SorensenDice;

/**
 * Set of utility methods for string similarity measure.
 * Internally holds shared instances of
 * {@link StringSimilarity} implementations with default parameters.
 */
public final class StringSimilarityUtils {

    /**
     * Shared default-configured measures reused by every no-argument call; each is created once
     * and never reassigned.
     */
    private static final Levenshtein LEVENSHTEIN = new Levenshtein();
    private static final NormalizedLevenshtein NORMALIZED_LEVENSHTEIN = new NormalizedLevenshtein();
    private static final Cosine COSINE = new Cosine();
    private static final NGram N_GRAM = new NGram();
    private static final DamerauLevenshtein DAMERAU_LEVENSHTEIN = new DamerauLevenshtein();
    private static final Jaccard JACCARD = new Jaccard();
    private static final JaroWinkler JARO_WINKLER = new JaroWinkler();
    private static final LongestCommonSubsequence LONGEST_COMMON_SUBSEQUENCE = new LongestCommonSubsequence();
    private static final MetricLcs METRIC_LCS = new MetricLcs();
    private static final SorensenDice SORENSEN_DICE = new SorensenDice();
    private static final QGram Q_GRAM = new QGram();

    /**
     * Private so the class is used only through its static methods.
     */
    private StringSimilarityUtils() {
    }

    /**
     * Raw edit distance is mapped through 1 / (distance + 1), so a distance of 3 yields 0.25 and
     * the result approaches but never reaches 0.
     */
    public static double levenshtein(String left, String right) {
        return LEVENSHTEIN.similarity(left, right);
    }

    public static double normalizedLevenshtein(String left, String right) {
        return NORMALIZED_LEVENSHTEIN.similarity(left, right);
    }

    public static double cosine(String left, String right) {
        return COSINE.similarity(left, right);
    }

    /**
     * k goes to a new Cosine, which keeps it for rebuilding its inner implementation after
     * deserialization; the shared COSINE instance is unaffected.
     */
    public static double cosine(String left, String right, int k) {
        return new Cosine(k).similarity(left, right);
    }

    public static double nGram(String left, String right) {
        return N_GRAM.similarity(left, right);
    }

    /**
     * The result is 1 minus the normalized n-gram distance, so a normalized distance of 0.4 gives
     * 0.6.
     */
    public static double nGram(String left, String right, int n) {
        return new NGram(n).similarity(left, right);
    }

    public static double damerauLevenshtein(String left, String right) {
        return DAMERAU_LEVENSHTEIN.similarity(left, right);
    }

    public static double jaccard(String left, String right) {
        return JACCARD.similarity(left, right);
    }

    public static double jaccard(String left, String right, int k) {
        return new Jaccard(k).similarity(left, right);
    }

    public static double jaroWinkler(String left, String right) {
        return JARO_WINKLER.similarity(left, right);
    }

    /**
     * LCS and metric LCS convert differently: the first maps a raw distance through 1 / (distance
     * + 1), the second subtracts a normalized distance from 1.
     */
    public static double longestCommonSubsequence(String left, String right) {
        return LONGEST_COMMON_SUBSEQUENCE.similarity(left, right);
    }

    public static double metricLcs(String left, String right) {
        return METRIC_LCS.similarity(left, right);
    }

    public static double sorensenDice(String left, String right) {
        return SORENSEN_DICE.similarity(left, right);
    }

    public static double sorensenDice(String left, String right, int k) {
        return new SorensenDice(k).similarity(left, right);
    }

    /**
     * Q-gram distance is raw, so a distance of 4 becomes 1 / 5 = 0.2.
     */
    public static double qGram(String left, String right) {
        return Q_GRAM.similarity(left, right);
    }

    public static double qGram(String left, String right, int n) {
        return new QGram(n).similarity(left, right);
    }
}
