/*
 * Loads a CSV of countries once, at class initialization, into three parallel lists: names,
 * two-letter codes and three-letter codes. The lists are filled row by row in one loop, so the
 * same index in each list refers to the same country. The getters expose those lists directly.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Iso31661 {
    private static final String COUNTRY_NAME_DICTIONARY = "/dictionary/countries.csv";
    private static final List<String> countryNames = new LinkedList<>();
    private static final List<String> alpha2Codes = new LinkedList<>();
    private static final List<String> alpha3Codes = new LinkedList<>();
    private static final Logger logger = LoggerFactory.getLogger(com.dorsadex.nlp.uima.util.Iso31661.class);

    static {
        // Every CSV row must have at least three columns. Column 0 is the name, column 1 the
        // alpha-2 code and column 2 the alpha-3 code.
        Reader in = new InputStreamReader(com.dorsadex.nlp.uima.util.Iso31661.class.getResourceAsStream(COUNTRY_NAME_DICTIONARY),
                Charsets.UTF_8);
        try {
            // No header is configured, so every row, the first included, is stored as data.
            CSVParser records = new CSVParser(in, CSVFormat.DEFAULT);
            for (CSVRecord record : records) {
                countryNames.add(record.get(0));
                alpha2Codes.add(record.get(1));
                alpha3Codes.add(record.get(2));
            }
        } catch (IOException e) {
            logger.warn("Error reading resource/dictionary/countries.csv", e);
            // Rethrown unchecked, so a read failure aborts class initialization and the class
            // cannot be used afterwards.
            throw new Iso31661InitializationException("Error reading resource/dictionary/countries.csv", e);
        }
    }

    public static List<String> getCountryNames() {
        // Returns the same shared list instance on each call, not a copy.
        return countryNames;
    }

    public static List<String> getAlpha2Codes() {
        return alpha2Codes;
    }

    public static List<String> getAlpha3Codes() {
        return alpha3Codes;
    }

    private Iso31661() {
    }

    private static class Iso31661InitializationException extends RuntimeException {

        Iso31661InitializationException(String s, Throwable t) {
            super(s, t);
        }
    }
}
