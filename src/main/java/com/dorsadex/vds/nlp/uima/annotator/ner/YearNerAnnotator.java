/*
 * Uses the base regex annotator to find every standalone run of four digits. The matches are then
 * filtered by numeric value against the calendar year current at the call.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.dorsadex.vds.sdk.nlp.component.annotator.PatternType;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds years: four digits not touching another digit, from 1001 up to the current year.
 */
public class YearNerAnnotator extends BaseRegexNerAnnotator {

    /**
     * Exactly four digits not touching another digit, so "12345" yields no match and "in 1999,"
     * yields "1999".
     */
    public static final String REGEXP = "(?i)(?<!\\d)\\d{4}(?!\\d)";

    public YearNerAnnotator(String mentionType) {
        super(mentionType, REGEXP, PatternType.JAVA);
    }

    @Override
    public List<ElementDTO> doFindNERs(String text) {
        // Read once per text from the default-locale calendar, so the upper bound moves with the
        // clock.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Accepts 1001 through the current year: "1000" and any future year are dropped.
        return super.doFindNERs(text).stream()
                .filter(e -> {
                    // parseInt cannot fail here, because the regex admits exactly four ASCII
                    // digits. For example, "0999" parses to 999 and is then dropped by the lower
                    // bound.
                    int year = Integer.parseInt(e.getText());
                    return year > 1000 && year <= currentYear;
                })
                .collect(Collectors.toList());
    }
}
