/*
 * Shared CSV dictionary I/O for dictionary-producing analyzers. readDictionary loads a reference
 * dictionary from a Resource into a multimap, and saveDictionary writes a subclass's key-to-value
 * map as a two-column RFC 4180 file. Both helpers wrap IOException in SdkException, so callers
 * only meet unchecked failures.
 */
package com.dorsadex.automl.search.text.analyzer;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public abstract class BaseDictionaryGoldDataAnalyzer implements GoldDataAnalyzer {
    /**
     * Header row that saveDictionary writes before the records; the two names label the key and
     * value columns.
     */
    private static final String[] DICTIONARY_HEADERS = new String[] {"KEY", "VALUE"};

    protected void saveDictionary(Map<String, String> dictionary, Path outputPath) {
        // An empty map writes nothing, so no file appears at outputPath, not even one holding only
        // the header.
        if (!dictionary.isEmpty()) {
            try (CSVPrinter csvPrinter = new CSVPrinter(
                    Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8),
                    CSVFormat.RFC4180.withHeader(DICTIONARY_HEADERS))) {
                for (Map.Entry<String, String> entry : dictionary.entrySet()) {
                    csvPrinter.printRecord(entry.getKey(), entry.getValue());
                }
            } catch (IOException e) {
                throw new SdkException(String.format("Cannot save dictionary by path %s", outputPath), e);
            }
        }
    }

    protected Multimap<String, String> readDictionary(Resource resource) {
        try (CSVParser parser = new CSVParser(new InputStreamReader(resource.openInputStream()), CSVFormat.RFC4180.withSkipHeaderRecord())) {
            // HashMultimap lets one key hold several values but collapses repeated identical
            // pairs, so a row (a, b) listed twice yields one entry.
            Multimap<String, String> dictionary = HashMultimap.create();
            for (CSVRecord record : parser) {
                // Column 0 becomes the key and column 1 the value; a record with a single column
                // makes record.get(1) throw.
                dictionary.put(record.get(0), record.get(1));
            }
            return dictionary;
        } catch (IOException e) {
            throw new SdkException("Error while reading dictionary", e);
        }
    }
}
