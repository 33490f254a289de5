/*
 * Checks similarity scores for each fuzzy type. For invoice numbers and amounts, OCR look-alike
 * characters and formatting marks are ignored, and a single misread digit is graded by longest
 * common subsequence. Names whose letters differ score 0. Dates score 1 whatever the year width,
 * and 0 against a non-date.
 */
package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import utils.SimilarityUtilities.SimilarityType;

public class SimilarityUtilitiesTest {

    @Test
    public void nearIdenticalOcrStringsScoreNearOne() {
        // O read for 0: identical once the OCR look-alikes are mapped
        assertEquals(0.99, SimilarityUtilities.getSimilarityScore("INV 0O1234", "INV001234", SimilarityType.FuzzyInvoiceNumber), 1e-9);
        // The currency sign and the thousands separator drop out, and the O read for 0 is mapped
        // as it is in invoice numbers.
        assertEquals(0.99, SimilarityUtilities.getSimilarityScore("$1,234.5O", "1234.50", SimilarityType.FuzzyAmount), 1e-9);
    }

    @Test
    public void oneMisreadDigitIsGradedByLongestCommonSubsequence() {
        // LCS distance 2 over 5 + 5 - 4 characters
        assertEquals(1 - 2d / 6, SimilarityUtilities.getSimilarityScore("A-12467", "A-12468", SimilarityType.FuzzyInvoiceNumber), 1e-9);
        // With nearly every character different, the expected score is 0.
        assertEquals(0, SimilarityUtilities.getSimilarityScore("A-12467", "B-98012", SimilarityType.FuzzyInvoiceNumber), 1e-9);
    }

    @Test
    public void supplierNamesThatDifferInLettersAreNotSimilar() {
        assertEquals(0, SimilarityUtilities.getSimilarityScore("Acme", "Bosch", SimilarityType.FuzzyName), 1e-9);
        // A shared number does not lift the score when the letters differ.
        assertEquals(0, SimilarityUtilities.getSimilarityScore("Acme 12", "Bosch 12", SimilarityType.FuzzyName), 1e-9);
    }

    @Test
    public void sameDateWithTwoAndFourDigitYearsIsIdentical() {
        // Years 15 and 2015 are read as the same year, giving the full score of 1.
        assertEquals(1, SimilarityUtilities.getSimilarityScore("1/05/15", "1/05/2015", SimilarityType.FuzzyDate), 1e-9);
    }

    @Test
    public void dateAgainstNonDateIsMaximallyDistant() {
        assertEquals(0, SimilarityUtilities.getSimilarityScore("1/05/2015", "unknown", SimilarityType.FuzzyDate), 1e-9);
    }
}
