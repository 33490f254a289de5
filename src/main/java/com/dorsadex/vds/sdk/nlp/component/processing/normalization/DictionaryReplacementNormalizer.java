/*
 * Rewrites text by substring replacement from a CSV dictionary loaded on first use. readDictionary
 * parses the resource into an insertion-ordered map. normalize then copies its entries once into a
 * list sorted by descending key length and applies each replacement in turn to the running result.
 * readDictionary is public and is also used by MapDocumentTextToValueNormalizer.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

/**
 * Replaces every occurrence of a dictionary key in the text by its value, longest keys first. The
 * dictionary is a KEY,VALUE CSV with a header, as the gold data analyzers write it (for example the
 * OCR or currency corrections of a field).
 */
public class DictionaryReplacementNormalizer implements Normalizer {

    private final Resource resource;
    /**
     * Longest key first, so a short key cannot break up a longer one: with "USD" to "$" and "US"
     * to "United States", "USD 5" gives "$ 5", not "United StatesD 5".
     */
    private transient List<Map.Entry<String, String>> replacements;

    public DictionaryReplacementNormalizer(Resource resource) {
        this.resource = resource;
    }

    @Override
    public String normalize(String input) {
        if (input == null) {
            return null;
        }
        if (replacements == null) {
            replacements = new ArrayList<>(readDictionary(resource).entrySet());
            // List.sort is stable, so keys of equal length keep their CSV order.
            replacements.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> e.getKey().length()).reversed());
        }
        String result = input;
        for (Map.Entry<String, String> replacement : replacements) {
            // Each replacement works on the output of the earlier ones, so a value written in may
            // itself be rewritten by a later, shorter key.
            result = StringUtils.replace(result, replacement.getKey(), replacement.getValue());
        }
        return result;
    }

    /**
     * Reads a KEY,VALUE CSV with a header row.
     */
    public static Map<String, String> readDictionary(Resource resource) {
        Map<String, String> dictionary = new LinkedHashMap<>();
        try (Reader reader = new InputStreamReader(resource.openInputStream(), StandardCharsets.UTF_8);
             CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180.withFirstRecordAsHeader())) {
            for (CSVRecord record : parser) {
                // Rows with fewer than two columns or an empty key are skipped; a repeated key
                // keeps its first position in the map but takes the last value.
                if (record.size() > 1 && StringUtils.isNotEmpty(record.get(0))) {
                    dictionary.put(record.get(0), record.get(1));
                }
            }
        } catch (IOException e) {
            // Only read failures are wrapped; the whole CSV is read before the map is returned.
            throw new SdkException(String.format("Cannot read dictionary %s.", resource), e);
        }
        return dictionary;
    }
}
