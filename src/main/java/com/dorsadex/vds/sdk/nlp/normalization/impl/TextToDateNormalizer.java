/*
 * Turns relative date phrases into formatted dates measured from an anchor date. normalize
 * lowercases the text and first tries whole-text idioms (today, now, tomorrow, yesterday). If none
 * of them matches, parseDate scans the words against four integer dictionaries loaded from CSV
 * resources when the object is built. The date found is printed with the configured formatter, and
 * text that yields no date is returned unchanged.
 */
package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.util.ResourceUtils;

import java.io.Reader;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang3.ObjectUtils;

@Api
@Experimental
public class TextToDateNormalizer implements Normalizer {

    private static final String NOW = "now";
    private static final String TODAY = "today";
    private static final String TOMORROW = "tomorrow";
    private static final String YESTERDAY = "yesterday";

    private final DateTimeFormatter formatter;
    private LocalDate anchorDate = LocalDate.now();

    /**
     * Lookups use each word exactly as split from the lowercased text, so a word with attached
     * punctuation finds no entry.
     */
    private final Map<String, Integer> daysOfWeek = new HashMap<>();
    private final Map<String, Integer> directions = new HashMap<>();
    private final Map<String, Integer> periods = new HashMap<>();
    private final Map<String, Integer> numbers = new HashMap<>();

    /**
     * Uses the default output format yyyy-MM-dd
     */
    public TextToDateNormalizer() {
        this("yyyy-MM-dd", LocalDate.now());
    }


    /**
     * @param dateFormat format for date output
     */
    public TextToDateNormalizer(String dateFormat) {
        this(dateFormat, LocalDate.now());
    }


    /**
     * @param anchorDate date substituted for missing parts
     */
    public TextToDateNormalizer(LocalDate anchorDate) {
        this("yyyy-MM-dd", anchorDate);
    }


    /**
     * @param dateFormat format for date output
     * @param anchorDate date substituted for missing parts
     */
    public TextToDateNormalizer(String dateFormat, LocalDate anchorDate) {
        this.anchorDate = anchorDate;
        formatter = DateTimeFormatter.ofPattern(dateFormat);

        // A failure to open or parse any of the four resources aborts construction with an
        // unchecked exception.
        try {
            fillDictionary(numbers, ResourceUtils.getResourceReader("normalization/numbers.csv"));
            fillDictionary(daysOfWeek, ResourceUtils.getResourceReader("normalization/daysOfWeek.csv"));
            fillDictionary(directions, ResourceUtils.getResourceReader("normalization/directions.csv"));
            fillDictionary(periods, ResourceUtils.getResourceReader("normalization/periods.csv"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private void fillDictionary(final Map<String, Integer> dictionary, final Reader dictionaryReader) {
        // Each CSV record gives the key in column 0 and an integer in column 1. A non-numeric
        // second column ends loading with a RuntimeException, and try-with-resources closes the
        // parser.
        try (CSVParser parser = new CSVParser(dictionaryReader, CSVFormat.DEFAULT)) {
            parser.forEach(r -> dictionary.put(r.get(0), Integer.valueOf(r.get(1))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    protected LocalDate parseDate(final String text, final LocalDate anchorDate) {
        int shift = 0;
        int direction = 0;
        int dayOfWeek = -1;
        int multiplier = 1;

        // Each word is checked against day of week, period, number word, digit string and
        // direction, in that order. The first hit wins, and words that match nothing are skipped.
        final String[] words = text.split("\\s+");

        for (String word : words) {
            Integer currentValue = daysOfWeek.get(word);
            if (currentValue != null) {
                dayOfWeek = currentValue;
                continue;
            }

            currentValue = periods.get(word);
            if (currentValue != null) {
                shift += currentValue;
                continue;
            }

            currentValue = numbers.get(word);

            if (currentValue != null) {
                // The first number replaces the default 1 and later ones are added, so 20 followed
                // by 3 gives 23. A leading 1 leaves the multiplier at 1, so the next number
                // replaces it.
                multiplier = multiplier == 1 ? currentValue : multiplier + currentValue;
                continue;
            }

            if (isNumber(word)) {
                Integer number;
                try {
                    number = Integer.parseInt(word);
                } catch (NumberFormatException e) {
                    // A digit string too long for int makes the whole phrase unparseable instead
                    // of being skipped.
                    return null;
                }
                multiplier = multiplier == 1 ? number : multiplier + number;
            } else {
                currentValue = directions.get(word);
                if (currentValue != null) {
                    direction = currentValue;
                }
            }
        }

        // Text holding only numbers or unknown words yields no date, so normalize returns the
        // input unchanged.
        if (shift == 0 && direction == 0 && dayOfWeek == -1) {
            return null;
        }

        if (dayOfWeek == -1) {
            // The long cast happens before the multiplications, so the product is computed in
            // long. With direction -1, multiplier 2 and shift 7, the result is the anchor minus 14
            // days. A zero direction leaves the anchor date as it is.
            return anchorDate.plusDays((long) direction * multiplier * shift);
        }

        //Possibly nonsense representation as without a specific day we do not determine the week number well
        //Though it does not introduce significant deviation
        int anchorDayOfWeek = anchorDate.getDayOfWeek().getValue();
        // The weekday is reached by adding the difference of the two day values to the shifted
        // anchor. For an anchor on ISO day 3 and a dayOfWeek of 5 with no shift, the result is two
        // days later.
        return anchorDate.plusDays((long) direction * multiplier * shift + dayOfWeek - anchorDayOfWeek);
    }


    private boolean isNumber(final String input) {
        return input.matches("\\d+");
    }


    public LocalDate findIdioms(final String text, final LocalDate anchorDate) {
        // Matches only when the whole lowercased text is exactly one of these words, with no
        // surrounding spaces.
        if (TODAY.equals(text) || NOW.equals(text)) {
            return anchorDate;
        } else if (TOMORROW.equals(text)) {
            return anchorDate.plusDays(1);
        } else if (YESTERDAY.equals(text)) {
            return anchorDate.minusDays(1);
        }

        return null;
    }


    @Override
    public String normalize(final String text) {
        // ignore null values
        if (null == text) {
            return null;
        }

        String lowerText = text.toLowerCase();
        // Both arguments are evaluated before firstNonNull runs, so parseDate is called even when
        // an idiom matched. The idiom result still takes precedence.
        LocalDate result = ObjectUtils.firstNonNull(findIdioms(lowerText, anchorDate), parseDate(lowerText, anchorDate));
        return result == null ? text : result.format(formatter);
    }
}
