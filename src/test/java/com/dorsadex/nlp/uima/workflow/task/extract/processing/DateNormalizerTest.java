/*
 * Checks normalization of free text to a two-digit month, two-digit day and four-digit year, as
 * the expected strings show. Text with no date, or an impossible date, yields an empty string.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateNormalizerTest {

    private final DateNormalizer normalizer = new DateNormalizer();

    @Test
    public void normalizesDayMonthNameAndShortYear() {
        // 2 January with year 18 gives month 01, day 02 and year 2018, so the output order is
        // month/day/year.
        assertEquals("01/02/2018", normalizer.normalize("2-January 18"));
    }

    @Test
    public void primaryFormatDecidesAmbiguousDayAndMonth() {
        // With true, the first 03 is read as the month; with false, it is read as the day, which
        // swaps the output.
        assertEquals("03/04/2018", normalizer.normalize("03 04 2018", true));
        assertEquals("04/03/2018", normalizer.normalize("03 04 2018", false));
    }

    @Test
    public void textWithoutDateGivesEmptyString() {
        assertEquals("", normalizer.normalize("no date here"));
    }

    @Test
    public void dayBeyondTheMonthGivesEmptyString() {
        // April has only 30 days, so day 31 yields no date at all.
        assertEquals("", normalizer.normalize("31 April 2018"));
    }
}
