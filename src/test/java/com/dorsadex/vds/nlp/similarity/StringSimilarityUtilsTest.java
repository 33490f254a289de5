/*
 * Checks the string similarity and distance helpers by their expected values. Every two-argument
 * measure in a shared list must score exactly 1 for equal strings and below 0.5 for an unrelated
 * pair. A few measures are also checked for ordering and exact values. The distance helpers must
 * equal one minus the similarity, and a null argument must raise IllegalArgumentException.
 */
package com.dorsadex.vds.nlp.similarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;

public class StringSimilarityUtilsTest {

    /**
     * Method references let one loop run all eleven measures. A new measure with the same
     * two-String signature needs only an entry here to be held to the shared identity and
     * unrelated-string bounds.
     */
    private static final List<BiFunction<String, String, Double>> MEASURES = Arrays.asList(
            StringSimilarityUtils::levenshtein,
            StringSimilarityUtils::normalizedLevenshtein,
            StringSimilarityUtils::cosine,
            StringSimilarityUtils::nGram,
            StringSimilarityUtils::damerauLevenshtein,
            StringSimilarityUtils::jaccard,
            StringSimilarityUtils::jaroWinkler,
            StringSimilarityUtils::longestCommonSubsequence,
            StringSimilarityUtils::metricLcs,
            StringSimilarityUtils::sorensenDice,
            StringSimilarityUtils::qGram);

    @Test
    public void identicalStringsAreFullySimilarAndUnrelatedOnesAreNot() {
        for (BiFunction<String, String, Double> measure : MEASURES) {
            assertEquals(1.0, measure.apply("Invoice Number", "Invoice Number"), 1e-9);
            // "zqxwv" shares no letters with the reference text, so every measure, whether it
            // works on characters or on n-grams, must stay under 0.5.
            double unrelated = measure.apply("Invoice Number", "zqxwv");
            assertTrue("unrelated similarity " + unrelated, unrelated < 0.5);
        }
    }

    @Test
    public void closerStringsScoreHigher() {
        assertTrue(StringSimilarityUtils.levenshtein("invoice", "invoise") > StringSimilarityUtils.levenshtein("invoice", "receipt"));
        // "invoice" and "invoise" differ in one of seven letters, and the score must be exactly
        // 0.5. Any change to how levenshtein turns the edit count into a similarity breaks this
        // line.
        assertEquals(0.5, StringSimilarityUtils.levenshtein("invoice", "invoise"), 1e-9);
        assertTrue(StringSimilarityUtils.jaroWinkler("MARTHA", "MARHTA") > 0.9);
        // The trailing 2 selects an overload of cosine. With it, the same two words in swapped
        // order must still score higher than an unrelated pair.
        assertTrue(StringSimilarityUtils.cosine("total amount", "amount total", 2) > StringSimilarityUtils.cosine("total amount", "due date", 2));
    }

    @Test
    public void distanceIsOneMinusSimilarity() {
        assertEquals(0.0, StringDistanceUtils.jaroWinkler("abc", "abc"), 1e-9);
        // The distance is checked against one minus the similarity of the same pair rather than
        // against a fixed number. The rule holds whatever value kitten and sitting produce.
        assertEquals(1 - StringSimilarityUtils.normalizedLevenshtein("kitten", "sitting"),
                StringDistanceUtils.normalizedLevenshtein("kitten", "sitting"), 1e-9);
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullInputIsRejected() {
        StringSimilarityUtils.levenshtein(null, "a");
    }
}
