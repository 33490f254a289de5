package com.zallero.dorsadex.utils.csv;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.dorsadex.utils.csv.CSVReader;
import com.dorsadex.utils.csv.EmptyRowsSkippingCsvReader;
import com.dorsadex.utils.io.InputStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Probable CSV separator detector.
 *
 */
@Component
public class SeparatorDetectorImpl implements SeparatorDetector {
    private static final Logger logger = LoggerFactory.getLogger(SeparatorDetectorImpl.class);

    /**
     * Number of first lines read for detection
     */
    private static final int LINE_READ_LIMIT = 5;

    /**
     * List of allowed separators. The first separator's priority is the highest
     */
    // Important: order is important
    private static final char[] SEPARATORS = new char[] {',', '|', '\t', ';'};

    @Override
    public char detectSeparator(InputStream inputStream, String encoding) throws IOException {
        Preconditions.checkArgument(inputStream != null, "Input stream for separator detection cannot be null");

        // Only the first LINE_READ_LIMIT (5) lines are inspected, so later rows cannot affect the
        // choice.
        List<String> linesList = InputStreamUtils.readFirstLines(inputStream, LINE_READ_LIMIT);

        Preconditions.checkArgument(!linesList.isEmpty(), "At least one line is required for detection");

        Set<Character> probableSeparators = filterPresentedSeparators(linesList);
        // A single candidate is returned without checking column consistency. With no candidate at
        // all, nothing is added below and the result falls back to ','.
        if (probableSeparators.size() == 1) {
            return probableSeparators.iterator().next();
        }
        Map<Character, Long> separatorResults = new HashMap<>();
        for (Character separator : probableSeparators) {
            long columnSize = calculateColumnCountInCorrectCsvDocument(linesList, separator);
            // A value of -1 means no prefix of the lines parsed to a single column count, so that
            // separator is dropped.
            if (columnSize != -1) {
                separatorResults.put(separator, columnSize);
            }
        }
        // Ties on the column count are broken by SEPARATORS order. For example, if ',' and ';'
        // both give 3 columns, the result is ','.
        return selectFirstSeparator(extractSeparatorWithMostColumns(separatorResults));
    }

    @Override
    public char detectSeparator(File file, String encoding) throws IOException {
        Preconditions.checkArgument(file != null, "Cannot detect separator for null file");
        
        logger.trace("Separator detection for file '{}'", file.getAbsolutePath());
        
        try (InputStream fis = new FileInputStream(file)) {
            return detectSeparator(fis, encoding);
        }
    }

    /**
     * Filter presented separators in first lines
     */
    private Set<Character> filterPresentedSeparators(Collection<String> linesList) {
        Set<Character> resultSet = new HashSet<>();
        for (String line : linesList) {
            for (char separator : SEPARATORS) {
                if (line.indexOf(separator) >= 0) {
                    resultSet.add(separator);
                }
            }
        }
        return resultSet;
    }

    /**
     * Select first possible separator in order set in SEPARATORS array
     */
    private char selectFirstSeparator(Collection<Character> possibleSeparators) {
        // This is the default when no candidate remains: the first, highest-priority separator.
        char result = SEPARATORS[0];
        for (char allowedSeparator : SEPARATORS) {
            if (possibleSeparators.contains(allowedSeparator)) {
                result = allowedSeparator;
                break;
            }
        }
        logger.debug("Selected {} as separator from {}", result, possibleSeparators);
        return result;
    }

    /**
     * Get the separators which produce the most columns
     */
    private Collection<Character> extractSeparatorWithMostColumns(Map<Character, Long> separatorResults) {
        if (separatorResults.isEmpty()) {
            return Collections.emptySet();
        } else {
            // Several separators can share the maximum, so a set is returned rather than one char.
            Set<Character> result = Maps.filterValues(separatorResults,
                    Predicates.equalTo(Collections.max(separatorResults.values())))
                    .keySet();
            logger.debug("Probable separators : {}", result);
            return result;
        }
    }

    /**
     * Find the longest run of first lines in which all rows except for empty ones have equal number of
     * columns for given separator and return that number. Return -1 if there is no such run.
     *
     * @param resultList List of lines from the file
     * @param separator Some probably separator char
     * @return Count of populated columns if all rows except for empty ones have equal number of values
     *     for given separator, <code>-1</code> otherwise
     */
    private long calculateColumnCountInCorrectCsvDocument(List<String> resultList, char separator) {
        // The longest prefix is tried first, shrinking to one line. For example, with ',' and
        // lines "a,b", "c,d", "e", three lines give counts 2 and 1, while two lines give only 2,
        // so 2 is returned.
        for (int i = resultList.size(); i > 0; i--) {
            String text = resultList.stream().limit(i).collect(Collectors.joining("\n"));
            try (Reader textReader = new StringReader(text);
                    CSVReader reader = new EmptyRowsSkippingCsvReader(textReader, null,
                    separator, '"', '\0', true)) {
                List<String[]> data = reader.readAll();
                // Exactly one distinct row length is required. An empty result has zero distinct
                // lengths and is rejected.
                if (data.stream().map(l -> l.length).distinct().count() == 1) {
                    return data.get(0).length;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return -1;
    }
}
