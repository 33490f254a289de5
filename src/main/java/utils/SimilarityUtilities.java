/*
 * Scores how alike two strings are, using a metric chosen by an enum constant. getSimilarityScore
 * maps each SimilarityType to a StringSimilarity: a class from the imported similarity package,
 * one of the invoice-field matchers, or a simmetrics StringMetric wrapped in
 * StringMetricSimilarity. Set-based simmetrics metrics are built either with charTokenizer or with
 * a whitespace/punctuation pattern tokenizer (the _Token variants). A new metric object is built
 * on every call and nothing is cached or shared, so calls do not depend on each other.
 */
package utils;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.vds.nlp.similarity.StringSimilarity;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simmetrics.StringMetric;
import org.simmetrics.builders.StringMetricBuilder;
import org.simmetrics.metrics.BlockDistance;
import org.simmetrics.metrics.CosineSimilarity;
import org.simmetrics.metrics.Dice;
import org.simmetrics.metrics.EuclideanDistance;
import org.simmetrics.metrics.GeneralizedJaccard;
import org.simmetrics.metrics.GeneralizedOverlapCoefficient;
import org.simmetrics.metrics.OverlapCoefficient;
import org.simmetrics.metrics.StringMetrics;
import org.simmetrics.metrics.TanimotoCoefficient;
import org.simmetrics.tokenizers.Tokenizer;
import org.simmetrics.tokenizers.Tokenizers;

import stringsimilarity.AmountOcr;
import stringsimilarity.FuzzyAddress;
import stringsimilarity.InvoiceDateOcr;
import stringsimilarity.InvoiceNumberOcr;
import stringsimilarity.SupplierNameOcr;

public class SimilarityUtilities {

    /**
     * Constants from Cosine to FuzzyInvoiceNumber map to StringSimilarity implementations.
     * Constants from BlockDistance onward map to simmetrics metrics, and a _Token suffix selects
     * word tokens instead of charTokenizer output.
     */
    public enum SimilarityType {
        Cosine, Damerau, Jaccard, JaroWinkler,
        Levenshtein, LongestCommonSubsequence, MetricLCS,
        NGram, NormalizedLevenshtein,
        QGram, SorensenDice,  FuzzyAddress, FuzzyAmount, FuzzyName, FuzzyDate, FuzzyInvoiceNumber,

        BlockDistance, CosineSimilarity, CosineSimilarity_Token, Dice, Dice_Token, EuclideanDistance, GeneralizedJaccard,
        GeneralizedOverlapCoefficient, GeneralizedOverlapCoefficient_Token,
        Identity, Jaro, LongestCommonSubstring, NeedlemanWunch, OverlapCoefficient,
        SimonWhite, SmithWaterman, SmithWatermanGotoh, TanimotoCoefficient
    }

    /**
     * Returns the chosen metric's similarity(s, t) as is, except that NaN becomes 0. Adding a
     * SimilarityType constant needs a matching case below, or the call ends in
     * IllegalArgumentException.
     */
    public static double getSimilarityScore(String s, String t, SimilarityType s_type) {
        StringSimilarity sim_function = null;

        // Each case only picks the metric. Scoring happens once, after the switch.
        switch (s_type) {
            case Cosine:
                sim_function = new Cosine();
                break;
            case Damerau:
                sim_function = new DamerauLevenshtein();
                break;
            case Jaccard:
                sim_function = new Jaccard();
                break;
            case JaroWinkler:
                sim_function = new JaroWinkler();
                break;
            case Levenshtein:
                sim_function = new Levenshtein();
                break;
            case LongestCommonSubsequence:
                sim_function = new LongestCommonSubsequence();
                break;
            case MetricLCS:
                sim_function = new MetricLcs();
                break;
            case NGram:
                sim_function = new NGram();
                break;
            case NormalizedLevenshtein:
                sim_function = new NormalizedLevenshtein();
                break;
            case QGram:
                sim_function = new QGram();
                break;
            case SorensenDice:
                sim_function = new SorensenDice();
                break;
            case FuzzyAddress:
                sim_function = new FuzzyAddress();
                break;
            // The fuzzy constants map to differently named classes: FuzzyAmount to AmountOcr,
            // FuzzyDate to InvoiceDateOcr, FuzzyName to SupplierNameOcr and FuzzyInvoiceNumber to
            // InvoiceNumberOcr.
            case FuzzyAmount:
                sim_function = new AmountOcr();
                break;
            case FuzzyDate:
                sim_function = new InvoiceDateOcr();
                break;
            case FuzzyName:
                sim_function = new SupplierNameOcr();
                break;
            case FuzzyInvoiceNumber:
                sim_function = new InvoiceNumberOcr();
                break;
            case BlockDistance:
                // StringMetricBuilder.tokenize makes the set metric compare token collections of
                // each string rather than the raw strings. Here the tokens come from
                // charTokenizer, so for most inputs they are single characters.
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new BlockDistance())
                                .tokenize(new charTokenizer())
                                .build());
                break;
            case CosineSimilarity:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new CosineSimilarity())
                                .tokenize(new charTokenizer())
                                .build());
                break;
            case CosineSimilarity_Token:
                // The pattern splits on runs of whitespace and punctuation, so "acme, inc." and
                // "Acme Inc" are compared as word tokens. Case is not folded here.
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new CosineSimilarity())
                                .tokenize(Tokenizers.pattern("(?:\\s|\\p{Punct})+"))
                                .build());
                break;
            case Dice:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new Dice())
                                .tokenize(new charTokenizer())
                                .build());
                break;
            case Dice_Token:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new Dice())
                                .tokenize(Tokenizers.pattern("(?:\\s|\\p{Punct})+"))
                                .build());
                break;
            case EuclideanDistance:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new EuclideanDistance())
                                .tokenize(new charTokenizer())
                                .build());
                break;
            case GeneralizedJaccard:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new GeneralizedJaccard())
                                .tokenize(new charTokenizer())
                                .build());
                break;
            case GeneralizedOverlapCoefficient:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new GeneralizedOverlapCoefficient())
                                .tokenize(new charTokenizer())
                                .build());
                break;
            case GeneralizedOverlapCoefficient_Token:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new GeneralizedOverlapCoefficient())
                                .tokenize(Tokenizers.pattern("(?:\\s|\\p{Punct})+"))
                                .build());
                break;
            case Identity:
                // The simmetrics factory metrics from here on work on whole strings and are not
                // given a tokenizer.
                sim_function = new StringMetricSimilarity(StringMetrics.identity());
                break;
            case Jaro:
                sim_function = new StringMetricSimilarity(StringMetrics.jaro());
                break;
            case LongestCommonSubstring:
                sim_function = new StringMetricSimilarity(StringMetrics.longestCommonSubstring());
                break;
            case NeedlemanWunch:
                sim_function = new StringMetricSimilarity(StringMetrics.needlemanWunch());
                break;
            case OverlapCoefficient:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new OverlapCoefficient())
                                .tokenize(new charTokenizer())
                                .build());
                break;
            case SimonWhite:
                sim_function = new StringMetricSimilarity(StringMetrics.simonWhite());
                break;
            case SmithWaterman:
                sim_function = new StringMetricSimilarity(StringMetrics.smithWaterman());
                break;
            case SmithWatermanGotoh:
                sim_function = new StringMetricSimilarity(StringMetrics.smithWatermanGotoh());
                break;
            case TanimotoCoefficient:
                sim_function = new StringMetricSimilarity(
                        StringMetricBuilder.with(new TanimotoCoefficient())
                                .tokenize(new charTokenizer())
                                .build());
                break;
        }

        // Every current constant has a case, so this is reached only for a constant added to the
        // enum without one.
        if (sim_function == null) {
            throw new IllegalArgumentException("No Such Similarity Function:" +s_type);
        }

        double sim;
        // A NaN result, recognised by its string form "NaN", is returned as 0, so callers never
        // see NaN. Any other value passes through unchanged, so its range depends on the chosen
        // metric.
        if ((sim = sim_function.similarity(s, t)) == Double.NaN || String.valueOf(sim).equalsIgnoreCase("NaN")) {
            return 0;
        }
        return sim;
    }


    /**
     * Adapts a simmetrics StringMetric to the StringSimilarity interface so that both kinds of
     * metric go through the same scoring path in getSimilarityScore.
     */
    static class StringMetricSimilarity implements StringSimilarity {

        final StringMetric metric;

        StringMetricSimilarity(StringMetric metric) {
            this.metric = metric;
        }

        @Override
        public double similarity(String s1, String s2) {
            // compare gives the simmetrics score for the pair, and that score is used directly as
            // the similarity.
            return metric.compare(s1, s2);
        }

        /**
         * Distance is derived as the complement of the similarity, so a similarity of 0.75 gives a
         * distance of 0.25.
         */
        public double distance(String s1, String s2) {
            return 1 - similarity(s1, s2);
        }
    }

    /**
     * Tokenizer for the set and multiset simmetrics metrics. All three views come from
     * tokenizeToList, so the set drops duplicate tokens while the multiset keeps their counts.
     */
    static class charTokenizer implements Tokenizer {

        @Override
        public Set<String> tokenizeToSet(String s) {
            // A set keeps each token once, so "aab" gives {a, b}.
            return new HashSet<>(tokenizeToList(s));
        }

        @Override
        public Multiset<String> tokenizeToMultiset(String s) {
            // A multiset keeps repeat counts, so "aab" gives a×2 and b×1.
            return HashMultiset.create(tokenizeToList(s));
        }

        @Override
        public List<String> tokenizeToList(String s) {
            String[] tokenizedString = null;

            // String.matches must cover the whole string, so this branch runs only when the last
            // two characters are a non-word character followed by ']'. For example, "a b!]" is
            // split on runs of non-word characters into [a, b].
            if (s.matches(".*\\W]")) {
                tokenizedString = s.split("\\W+");
            } else {
                // The lookahead (?!^) matches at every position except the start, so "abc" becomes
                // [a, b, c]. An empty string gives one empty token.
                tokenizedString = s.split("(?!^)");
            }

            // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
            // or remove tokens.
            return Arrays.asList(tokenizedString);
        }

    }

}
