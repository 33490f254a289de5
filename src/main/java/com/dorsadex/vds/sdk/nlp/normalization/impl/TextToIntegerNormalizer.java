/*
 * Converts number phrases built from dictionary words with hundred, thousand, million and billion
 * into integers, then formats them with DecimalFormat. Word values come from the numbers.csv
 * resource, while the three larger magnitudes are fixed in code. normalizeNumber handles plain
 * digits and a leading sign, and parseInteger folds the remaining words into one value. Any
 * NumberFormatException makes normalize return the input unchanged.
 */
package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.NumberNormalizer;
import com.dorsadex.vds.sdk.nlp.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * Converts text representation of integer numbers to digit representation.
 * This implementation supports only numbers up to billions.
 */
@Api
@Experimental
public class TextToIntegerNormalizer implements NumberNormalizer {

    private static final String HUNDRED = "hundred";
    private static final String THOUSAND = "thousand";
    private static final String MILLION = "million";
    private static final String BILLION = "billion";


    private Map<String, Integer> small = new HashMap<>();
    private Map<String, Integer> magnitude = new HashMap<>();


    public TextToIntegerNormalizer() {
        try {
            final URL numbersURL = ResourceUtils.getResource("normalization/numbers.csv");
            // The resource is read as UTF-8, and each record maps column 0 to the integer in
            // column 1. Any failure while loading aborts construction.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(numbersURL.openStream(), StandardCharsets.UTF_8));
                 CSVParser parser = new CSVParser(reader, CSVFormat.DEFAULT)) {
                parser.forEach(r -> small.put(r.get(0), Integer.valueOf(r.get(1))));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        magnitude.put(THOUSAND, 1000);
        magnitude.put(MILLION, 1000000);
        magnitude.put(BILLION, 1000000000);
    }


    @Override
    public String normalize(final String number) {
        // The pattern # prints the plain integer, without grouping separators or decimals.
        return normalize(number, "#");
    }


    @Override
    public String normalize(final String number, final String format) {
        try {
            if (number == null) {
                return null;
            }

            final Integer result = normalizeNumber(number);
            DecimalFormat decimalFormat = new DecimalFormat(format);
            return decimalFormat.format(result);
        } catch (NumberFormatException e) {
            // Unknown words, malformed digit strings and out-of-range values all end here and
            // return the original text.
            return number;
        }
    }


    protected int normalizeNumber(final String s) {
        // Strings made only of digits and hyphens go straight to Integer.parseInt. So '-42'
        // parses, while '4-2' throws and the input is returned unchanged.
        if (s.matches("[-0-9]+")) {
            return Integer.parseInt(s);
        }

        String[] words = s.toLowerCase().split("\\s+");

        int sign = 1;
        // A lone 'minus' leaves no words, so the result is 0.
        if ("minus".equals(words[0]) || "-".equals(words[0])) {
            sign = -1;
            //noinspection SuspiciousSystemArraycopy
            final String[] wordsWithoutSign = new String[words.length - 1];
            System.arraycopy(words, 1, wordsWithoutSign, 0, words.length - 1);
            words = wordsWithoutSign;
        }

        return sign * parseInteger(words);
    }


    protected int parseInteger(final String[] words) {
        Integer mainPart = 0;
        Integer currentPart = 0;

        for (String word : words) {
            Integer parsedValue = small.get(word);
            if (parsedValue != null) {
                currentPart += parsedValue;
                continue;
            }

            // hundred scales only a nonzero pending part. With nothing pending it falls through to
            // the magnitude lookup, finds no entry and is rejected as an unknown word.
            if (HUNDRED.equals(word) && currentPart != 0) {
                currentPart *= 100;
                continue;
            }

            parsedValue = magnitude.get(word);
            if (parsedValue == null) {
                throw new NumberFormatException("Unknown number: '" + word + "'");
            }

            try {
                // A magnitude closes the pending group. If the dictionary maps two, three and five
                // to 2, 3 and 5, then 'two thousand three hundred five' gives a main part of 2000
                // after thousand, a pending part of 305 at the end, and 2305 in total.
                mainPart = Math.addExact(mainPart, Math.multiplyExact(currentPart, parsedValue));
            } catch (ArithmeticException e) {
                throw new NumberFormatException("Number out of range: '" + word + "'");
            }
            currentPart = 0;
        }

        try {
            return Math.addExact(mainPart, currentPart);
        } catch (ArithmeticException e) {
            throw new NumberFormatException("Number out of range");
        }
    }
}
