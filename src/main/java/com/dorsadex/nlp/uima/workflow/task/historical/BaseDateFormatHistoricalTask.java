/*
 * Learns, for each key, whether the dates under one tag are written day-first or month-first, and
 * writes the winning format with its share to a CSV file. init builds the date parser from the
 * configured pattern, so it must run before process. process computes the document's key values
 * once. For each chunk of the date tag, it compares the raw text with the parsed corrected text
 * and counts the outcome under that key in formatFrequency. On flush, the inherited CSV writer
 * calls columns and printRows, which reduce each key's counts to one format and a probability.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.util.TaggedTextUtils;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDateFormatHistoricalTask extends CsvHistoricalTask {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public enum DateFormat {
        MONTH_DAY, DAY_MONTH, UNKNOWN;
    }

    /**
     * The ^ anchor with find() reads only the one or two digits at the very start of the raw text:
     * "3/14/2020" gives 3, and "Mar 14" gives no match.
     */
    private static final Pattern FIRST_DATE_ENTRY_PATTERN = Pattern.compile("^\\d{1,2}");
    /**
     * Pattern used to parse the corrected chunk text when the two-argument constructor is used.
     */
    private static final String DEFAULT_DATA_VALUE_FORMAT = "MM/dd/yyyy";
    private static final DateFormat DEFAULT_OUTPUT_FORMAT = DateFormat.MONTH_DAY;
    public static final String HISTORICAL_FILE_NAME = "date-format.csv";
    public static final String DATE_FORMAT_COLUMN = "date_format";
    public static final String PROBABILITY_COLUMN = "probability";

    private final HistoricalDataKey key;
    private final String dateTag;
    private final String dataValueFormat;
    private DateFormat defaultFormat = DEFAULT_OUTPUT_FORMAT;
    /**
     * Built only by init from dataValueFormat. Until then it is null, and getDateFormat's catch
     * turns every date into UNKNOWN.
     */
    private transient DateTimeFormatter dataValueFormatter;

    /**
     * Maps a key-value list to the formats counted for it. Lists match by content, so documents
     * with equal key values share one multiset.
     */
    final Map<List<String>, Multiset<DateFormat>> formatFrequency = new HashMap<>();

    @Override
    public void init(String connectionPath) {
        // Sets filePath, which the inherited flush writes to.
        super.init(connectionPath);
        dataValueFormatter = DateTimeFormatter.ofPattern(dataValueFormat);
    }

    public BaseDateFormatHistoricalTask(HistoricalDataKey key, String dateTag) {
        this(key, dateTag, DEFAULT_DATA_VALUE_FORMAT);
    }

    public BaseDateFormatHistoricalTask(HistoricalDataKey key, String dateTag, String dataValueFormat) {
        this.key = key;
        this.dateTag = dateTag;
        this.dataValueFormat = dataValueFormat;
    }

    /**
     * Sets the format chosen when no format clearly wins. It returns this so it can be chained
     * after the constructor.
     */
    public BaseDateFormatHistoricalTask usingDefaultFormat(DateFormat defaultFormat) {
        this.defaultFormat = defaultFormat;
        return this;
    }

    @Override
    public void process(String content) {
        Map<String, List<Tag>> tags = TaggedTextUtils.collectTagsMap(content, true);
        // Computed once per document, so every date chunk in the document is counted under the
        // same key.
        List<String> keyValues = key.getKeyValues(tags);
        TaggedTextUtils.getChunksOfTags(tags, dateTag)
                .stream()
                .map(chunk -> Pair.of(TaggedTextUtils.getChunkText(chunk), TaggedTextUtils.getChunkCorrectedText(chunk)))
                .forEach(pair -> {
                    String text = pair.getLeft();
                    String dataValue = pair.getRight();
                    DateFormat dateFormat = getDateFormat(text, dataValue);
                    // The multiset is created on first use, so any stored multiset holds at least
                    // one entry.
                    Multiset<DateFormat> formats = formatFrequency.computeIfAbsent(keyValues, k -> HashMultiset.create());
                    formats.add(dateFormat);
                });
    }

    @Override
    protected String getFileName() {
        return HISTORICAL_FILE_NAME;
    }

    @Override
    protected void printRows(CSVPrinter printer) throws IOException {
        // HashMap iteration gives the rows in no fixed order.
        for (Map.Entry<List<String>, Multiset<DateFormat>> entry : formatFrequency.entrySet()) {
            List<String> keyValues = entry.getKey();
            Multiset<DateFormat> formats = entry.getValue();
            DateFormat format = getMostFrequentFormat(formats);
            // The share is taken over all counts, including UNKNOWN. For example, 6 MONTH_DAY, 2
            // DAY_MONTH and 2 UNKNOWN give MONTH_DAY with 0.6. When the default format wins, the
            // share can be 0.0.
            double probability = getProbability(formats, format);
            List<String> record = prepareRecord(keyValues, format, probability);
            printer.printRecord(record);
        }
    }

    @Override
    protected String[] columns() {
        List<String> columns = new ArrayList<>();
        // Key columns come first, then date_format and probability, in the same order
        // prepareRecord fills each row.
        columns.addAll(key.keyColumns());
        columns.add(DATE_FORMAT_COLUMN);
        columns.add(PROBABILITY_COLUMN);
        return columns.toArray(new String[columns.size()]);
    }

    private List<String> prepareRecord(List<String> keyValues, DateFormat format, double probability) {
        List<String> record = new ArrayList<>();
        record.addAll(keyValues);
        record.add(format.toString());
        record.add(String.valueOf(probability));
        return record;
    }

    // Compares the leading number of the raw text with the day and month of the parsed value.
    private DateFormat getDateFormat(String text, String dataValue) {
        // Any failure here, whether a parse error or a missing field, falls through to UNKNOWN
        // after a warning.
        try {
            TemporalAccessor date = dataValueFormatter.parse(dataValue);
            int day = date.get(ChronoField.DAY_OF_MONTH);
            int month = date.get(ChronoField.MONTH_OF_YEAR);
            Matcher matcher = FIRST_DATE_ENTRY_PATTERN.matcher(text);
            if (matcher.find()) {
                int firstEntry = Integer.parseInt(matcher.group());
                // Day-first is chosen when the leading number equals the parsed day and not the
                // month. For example, text "14/03/2020" parsed as day 14, month 3 gives 14, so the
                // result is DAY_MONTH.
                if (day == firstEntry && day != month) {
                    return DateFormat.DAY_MONTH;
                }
                // When day equals month (as in 05/05), or the leading number matches neither, both
                // checks fail and the result is UNKNOWN.
                if (month == firstEntry && day != firstEntry) {
                    return DateFormat.MONTH_DAY;
                }
            }
        } catch (Exception ignore) {
            logger.warn("Date format cannot be extracted for {}", dataValue);
        }
        return DateFormat.UNKNOWN;
    }

    private DateFormat getMostFrequentFormat(Multiset<DateFormat> formats) {
        int dmCount = formats.count(DateFormat.DAY_MONTH);
        int uCount = formats.count(DateFormat.UNKNOWN);
        int mdCount = formats.count(DateFormat.MONTH_DAY);

        DateFormat format;
        // A format wins only by strictly beating the other known format and at least tying
        // UNKNOWN. MD 4, DM 1, U 4 gives MONTH_DAY, while MD 3, DM 3 falls to defaultFormat.
        if (mdCount > dmCount && mdCount >= uCount) {
            format = DateFormat.MONTH_DAY;
        } else if (dmCount > mdCount && dmCount >= uCount) {
            format = DateFormat.DAY_MONTH;
        } else {
            format = defaultFormat;
        }
        return format;
    }

    private double getProbability(Multiset<DateFormat> formats, DateFormat format) {
        // size() counts every occurrence, and the multiset is never empty here, so the division is
        // never by zero.
        return (double) formats.count(format) / formats.size();
    }
}
