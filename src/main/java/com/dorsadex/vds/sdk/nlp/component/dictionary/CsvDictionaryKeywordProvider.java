/*
 * Builds a keyword dictionary from a CSV resource. The setters choose the columns to collect, the
 * charset, the CSV format and extra columns per action, and each returns this for chaining.
 * getDictionary opens the resource anew on every call, parses every record and reads whatever
 * settings are current at that moment. For each record it first adds the collected columns as
 * written, then each action's columns transformed by that action. Everything goes into one
 * insertion-ordered set, so repeated keywords appear once.
 */
package com.dorsadex.vds.sdk.nlp.component.dictionary;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

/**
 * Keywords read from columns of a CSV resource. Each collected column gives its values as written;
 * each column to modify gives one more entry per action (for example its upper-cased value).
 */
public class CsvDictionaryKeywordProvider implements DictionaryProvider<String> {

    private final Resource resource;
    /**
     * By default only the first column is collected.
     */
    private int[] csvColumnsToCollect = {0};
    /**
     * The charset name must be known to the JVM; Charset.forName throws an unchecked exception for
     * an unknown name, and that exception is not wrapped.
     */
    private String charsetName = StandardCharsets.UTF_8.name();
    private CSVFormat.Predefined csvFileFormat = CSVFormat.Predefined.Default;
    /**
     * Ordered by the first call for each action, and that order is the order in which the entries
     * are added.
     */
    private final Map<KeywordActionType, List<Integer>> columnsToModify = new LinkedHashMap<>();

    public CsvDictionaryKeywordProvider(Resource resource) {
        this.resource = resource;
    }

    /**
     * Replaces the earlier column choice rather than adding to it; calling it with no arguments
     * collects no plain columns.
     */
    public CsvDictionaryKeywordProvider setCsvColumnsToCollect(int... csvColumnsToCollect) {
        this.csvColumnsToCollect = csvColumnsToCollect;
        return this;
    }

    public CsvDictionaryKeywordProvider setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return this;
    }

    public CsvDictionaryKeywordProvider setCSVFileFormat(CSVFormat.Predefined csvFileFormat) {
        this.csvFileFormat = csvFileFormat;
        return this;
    }

    /**
     * Repeated calls for the same action append columns, and a column listed twice only yields the
     * same entry twice, which the set absorbs.
     */
    public CsvDictionaryKeywordProvider setColumnsToModify(KeywordActionType actionType, int... columns) {
        List<Integer> actionColumns = columnsToModify.computeIfAbsent(actionType, type -> new ArrayList<>());
        for (int column : columns) {
            actionColumns.add(column);
        }
        return this;
    }

    @Override
    public Collection<String> getDictionary() {
        // Keeps the first-seen order of keywords while dropping duplicates, such as the same name
        // in two rows.
        Set<String> keywords = new LinkedHashSet<>();
        // Both reader and parser are closed by try-with-resources even when parsing fails.
        try (Reader reader = new InputStreamReader(resource.openInputStream(), Charset.forName(charsetName));
             CSVParser parser = new CSVParser(reader, csvFileFormat.getFormat())) {
            for (CSVRecord record : parser) {
                for (int column : csvColumnsToCollect) {
                    addKeyword(keywords, record, column, KeywordActionType.DEFAULT);
                }
                // The action columns run after the plain columns of the same record. For example,
                // column 0 holding "ACME" with UPPER_CASE on column 0 adds "ACME" only once.
                columnsToModify.forEach((action, columns) ->
                        columns.forEach(column -> addKeyword(keywords, record, column, action)));
            }
        } catch (IOException e) {
            // Read and parse failures are rethrown unchecked, naming the resource.
            throw new SdkException(String.format("Error reading dictionary %s.", resource), e);
        }
        return keywords;
    }

    private static void addKeyword(Set<String> keywords, CSVRecord record, int column, KeywordActionType action) {
        // a row shorter than the column gives nothing for it
        if (record.size() > column && StringUtils.isNotBlank(record.get(column))) {
            // The value is trimmed before the action, so "  new york " under CAPITALIZE becomes
            // "New York".
            keywords.add(action.apply(record.get(column).trim()));
        }
    }
}
