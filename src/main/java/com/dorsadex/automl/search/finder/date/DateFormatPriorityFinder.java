/*
 * Decides whether the dates in a collection put the day or the month first. Format patterns, each
 * tagged with a priority, are loaded once at construction from a CSV resource. find tries every
 * pattern strictly on every non-blank value and adds one vote for the pattern's priority on each
 * successful parse; the side with more votes wins.
 */
package com.dorsadex.automl.search.finder.date;

import com.dorsadex.nlp.uima.util.ResourceUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DateFormatPriority;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang3.StringUtils;

public class DateFormatPriorityFinder implements FormatPriorityFinder {

    private static final String DATE_FORMAT_RESOURCE = "dictionaries/date/date-patterns.csv";

    /**
     * DateFormatPattern has no equals or hashCode of its own, so duplicate CSV rows stay as
     * separate entries and each one votes.
     */
    private Set<DateFormatPattern> dateFormatPatterns;

    public DateFormatPriorityFinder() {
        this.dateFormatPatterns = new HashSet<>();
        initFormatPatterns();
    }

    @Override
    public DateFormatPriority find(Collection<String> data) {
        Object2IntOpenHashMap<DateFormatPriority> countMap = new Object2IntOpenHashMap<>();

        for (DateFormatPattern dateFormatPattern : dateFormatPatterns) {
            // Non-lenient parsing rejects out-of-range fields, so a month of 13 fails instead of
            // rolling into the next year.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatPattern.format);
            simpleDateFormat.setLenient(false);

            for (String goldValue : data) {
                if (StringUtils.isNotBlank(goldValue)) {
                    try {
                        simpleDateFormat.parse(goldValue);
                        // A value that parses under several patterns of the same priority adds one
                        // vote per pattern.
                        countMap.addTo(dateFormatPattern.dateFormatPriority, 1);
                    } catch (ParseException ignored) {
                        // value does not match this pattern
                    }
                }
            }
        }

        return resolvePriority(countMap);
    }

    private DateFormatPriority resolvePriority(Object2IntOpenHashMap<DateFormatPriority> countMap) {
        int dayPriorMonthCount = countMap.getInt(DateFormatPriority.DAY_PRIOR_MONTH);
        int monthPriorDayCount = countMap.getInt(DateFormatPriority.MONTH_PRIOR_DAY);
        // Missing keys read as 0, so empty data or a tie such as 3 against 3 yields
        // DAY_PRIOR_MONTH.
        return dayPriorMonthCount >= monthPriorDayCount
                ? DateFormatPriority.DAY_PRIOR_MONTH
                : DateFormatPriority.MONTH_PRIOR_DAY;
    }

    private void initFormatPatterns() {
        // Each row holds a SimpleDateFormat pattern in column 0 and a DateFormatPriority constant
        // name in column 1.
        try (CSVParser parser = new CSVParser(ResourceUtils.getResourceReader(DATE_FORMAT_RESOURCE), CSVFormat.RFC4180)) {
            parser.forEach(r -> {
                dateFormatPatterns.add(
                        new DateFormatPattern(r.get(0), DateFormatPriority.valueOf(r.get(1)))
                );
            });
        } catch (Exception e) {
            // An unreadable resource or an unknown priority name fails the constructor.
            throw new SdkException(e);
        }
    }

    private static final class DateFormatPattern {

        private String format;
        private DateFormatPriority dateFormatPriority;

        public DateFormatPattern(String format, DateFormatPriority dateFormatPriority) {
            this.format = format;
            this.dateFormatPriority = dateFormatPriority;
        }
    }
}
