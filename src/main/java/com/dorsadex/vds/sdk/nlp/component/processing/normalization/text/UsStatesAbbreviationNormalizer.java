/*
 * Maps a full US state name to its abbreviation using a classpath CSV that is loaded on the first
 * call and cached in a field. The input is whitespace-normalized and lower-cased before lookup, so
 * " new   YORK " matches a "New York" row. A miss returns the original input with its spacing
 * untouched.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.util.ResourceUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

/**
 * Replaces a US state name by its two-letter abbreviation, read from the "dictionary/UsStates.csv"
 * (name, abbreviation) on the classpath. Other texts stay as they are.
 */
public class UsStatesAbbreviationNormalizer implements Normalizer {

    private static final String US_STATES_DICTIONARY = "dictionary/UsStates.csv";

    private transient Map<String, String> abbreviations;

    @Override
    public String normalize(String input) {
        if (input == null) {
            return null;
        }
        if (abbreviations == null) {
            abbreviations = readAbbreviations();
        }
        return abbreviations.getOrDefault(StringUtils.normalizeSpace(input).toLowerCase(), input);
    }

    /**
     * CSVFormat.DEFAULT treats the first line as data too, so every line with two columns becomes
     * an entry. Names are trimmed and lower-cased, abbreviations only trimmed, and a later
     * duplicate name overwrites an earlier one.
     */
    private static Map<String, String> readAbbreviations() {
        Map<String, String> result = new HashMap<>();
        try (Reader reader = ResourceUtils.getResourceReader(US_STATES_DICTIONARY);
             CSVParser parser = new CSVParser(reader, CSVFormat.DEFAULT)) {
            for (CSVRecord record : parser) {
                if (record.size() > 1) {
                    result.put(record.get(0).trim().toLowerCase(), record.get(1).trim());
                }
            }
        } catch (IOException e) {
            throw new SdkException("Cannot read " + US_STATES_DICTIONARY, e);
        }
        return result;
    }
}
