/*
 * Offers static shortcuts that compute the distance between two strings with one of eleven
 * measures from the impl package. Each default-configured measure is built once as a static
 * constant and reused by every call. Each overload taking k or n instead builds a new measure with
 * that size on every call. Every public method passes left and right straight to the measure's
 * distance method and returns its result unchanged, so null, empty input and the value range
 * depend on that measure. The class keeps no other state and needs no call order.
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
 * An utility with shortcuts to work with string distances.
 */
public final class StringDistanceUtils {

    /**
     * Default-configured instances, created when the class loads and shared by all callers of the
     * matching two-argument method.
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
     * Private so the class is never instantiated; all access goes through the static methods.
     */
    private StringDistanceUtils() {
    }

    public static double levenshtein(String left, String right) {
        return LEVENSHTEIN.distance(left, right);
    }

    public static double normalizedLevenshtein(String left, String right) {
        return NORMALIZED_LEVENSHTEIN.distance(left, right);
    }

    public static double cosine(String left, String right) {
        return COSINE.distance(left, right);
    }

    /**
     * Builds a new Cosine from k on every call rather than reusing COSINE, so each comparison with
     * a custom k allocates one measure.
     */
    public static double cosine(String left, String right, int k) {
        return new Cosine(k).distance(left, right);
    }

    public static double nGram(String left, String right) {
        return N_GRAM.distance(left, right);
    }

    /**
     * Same pattern as cosine with k: a fresh NGram built from n, used once and discarded.
     */
    public static double nGram(String left, String right, int n) {
        return new NGram(n).distance(left, right);
    }

    public static double damerauLevenshtein(String left, String right) {
        return DAMERAU_LEVENSHTEIN.distance(left, right);
    }

    public static double jaccard(String left, String right) {
        return JACCARD.distance(left, right);
    }

    public static double jaccard(String left, String right, int k) {
        return new Jaccard(k).distance(left, right);
    }

    public static double jaroWinkler(String left, String right) {
        return JARO_WINKLER.distance(left, right);
    }

    public static double longestCommonSubsequence(String left, String right) {
        return LONGEST_COMMON_SUBSEQUENCE.distance(left, right);
    }

    public static double metricLcs(String left, String right) {
        return METRIC_LCS.distance(left, right);
    }

    public static double sorensenDice(String left, String right) {
        return SORENSEN_DICE.distance(left, right);
    }

    public static double sorensenDice(String left, String right, int k) {
        return new SorensenDice(k).distance(left, right);
    }

    public static double qGram(String left, String right) {
        return Q_GRAM.distance(left, right);
    }

    public static double qGram(String left, String right, int n) {
        return new QGram(n).distance(left, right);
    }

}
