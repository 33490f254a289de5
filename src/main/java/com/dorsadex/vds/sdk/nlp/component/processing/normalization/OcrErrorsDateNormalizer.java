/*
 * Scans the input for runs of digits and OCR look-alike letters. A run is rewritten to digits only
 * when it holds a real digit and touches no other letter. Unchanged runs, and the text between
 * runs, are copied as they are through appendReplacement and appendTail.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mends letters that OCR reads in place of digits inside the numeric parts of a date: in a word that
 * holds a digit, O and o become 0, I, l and | become 1, S becomes 5, B becomes 8 and Z becomes 2.
 * "1O/O3/2OI9" gives "10/03/2019"; month names stay as they are.
 */
public class OcrErrorsDateNormalizer implements Normalizer {

    private static final Pattern WORD = Pattern.compile("[0-9OoIl|SBZ]+");

    @Override
    public String normalize(String input) {
        if (input == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        Matcher matcher = WORD.matcher(input);
        while (matcher.find()) {
            String word = matcher.group();
            // A run touching a letter belongs to a word: in "Sep 2O19" the "S" is followed by "e"
            // and stays, while "2O19" stands alone and becomes "2019".
            boolean boundedByLetters = (matcher.start() > 0 && Character.isLetter(input.charAt(matcher.start() - 1)))
                    || (matcher.end() < input.length() && Character.isLetter(input.charAt(matcher.end())));
            // Runs without any digit, such as "I" or "SO", are left as letters.
            String replacement = !boundedByLetters && word.matches(".*\\d.*") ? toDigits(word) : word;
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The order of the steps does not matter, since no step produces a character that a later one
     * replaces.
     */
    private static String toDigits(String word) {
        return word.replaceAll("[Oo]", "0")
                .replaceAll("[Il|]", "1")
                .replace('S', '5')
                .replace('B', '8')
                .replace('Z', '2');
    }
}
