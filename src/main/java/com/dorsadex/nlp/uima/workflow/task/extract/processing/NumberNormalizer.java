package com.dorsadex.nlp.uima.workflow.task.extract.processing;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns free-form amount text into a BigDecimal with two decimal places, or null when the text
 * cannot be read as a number.
 */
public class NumberNormalizer {

    /**
     * Matches a number with a single fractional digit, like 12.5
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("-?\\d+\\.\\d");

    /**
     * Pattern for numbers like 2,233.33
     */
    private static final Pattern TRAILING_FRACTION_PATTERN = Pattern.compile(".+[ ,.\\-](\\d{1,2})-?");

    private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");

    private final List<NumberPreprocessor> processors = new ArrayList<>();

    /**
     * Constructs NumberNormalizer with default preprocessors
     * (NonNumberToSpaceNormalizer at the end)
     */
    public NumberNormalizer() {
        processors.add(new CurrencyRemovingNumberPreprocessor());
        processors.add(new FixOcrErrorsPreprocessor());
        processors.add(new NonNumberToSpaceNormalizer());
    }

    /**
     * Constructs NumberNormalizer with given preprocessors,
     * preserving order
     * @param processors Preprocessors
     */
    public NumberNormalizer(NumberPreprocessor... processors) {
        Collections.addAll(this.processors, processors);
    }

    /**
     * Normalizes input string with this NumberNormalizer instance
     *
     * @param s Input string
     * @return Parsed number (in #.## format) if parsing was successful and null otherwise
     */
    public BigDecimal normalize(String s) {
        if (StringUtils.isBlank(s)) {
            return null;
        }

        String number = preprocess(s);
        BigDecimal result = null;
        try {
            // Exactly one fractional digit parses directly, e.g. "12.5"; "12.50" does not match
            // and goes through the delimiter branches below.
            if (DECIMAL_PATTERN.matcher(number).matches()) {
                result = new BigDecimal(number);
            } else {
                // The sign is captured here because '-' counts as a delimiter and is stripped
                // below.
                String sign = number.startsWith("-") ? "-" : "";

                Matcher trailingFractionMatcher = TRAILING_FRACTION_PATTERN.matcher(number);
                // Worked example: "2,233.33" gives group "33" and stripped "223333", so "2233" +
                // "." + "33" = 2233.33; "1 234 5" gives 1234.5.
                if (trailingFractionMatcher.matches()) {
                    //Number ends with delimiter + 1 or 2 digits
                    String withoutDelimiters = number.replaceAll("[ .,’'*\\-]", "");
                    String afterDelimiterPart = trailingFractionMatcher.group(1);
                    String beforeDelimiterPart = withoutDelimiters.substring(0, withoutDelimiters.length() - afterDelimiterPart.length());
                    result = new BigDecimal(sign + beforeDelimiterPart + "." + afterDelimiterPart);
                } else {
                    // Without a trailing one- or two-digit part, every delimiter counts as a
                    // thousands separator, e.g. "1.234.567" gives 1234567.
                    String withoutDelimiters = number.replaceAll("[ .,’'*\\-]", "");
                    if (DIGITS_PATTERN.matcher(withoutDelimiters).matches()) {
                        result = new BigDecimal(sign + withoutDelimiters);
                    }
                }
            }
        } catch (NumberFormatException ignored) {
        }
        // A parse failure leaves result null; a success is scaled half-up, e.g. 12.5 becomes
        // 12.50.
        return result == null ? null : result.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Applies list of preprocessors to input string.
     * It is executed just before normalization in {@link #normalize(String)} method.
     *
     * @param s Input string
     * @return preprocessed string
     */
    public String preprocess(String s) {
        // s must be non-empty, since an empty string fails charAt; normalize guarantees this with
        // its blank check.
        s = s.charAt(s.length() - 1) == '.' || s.charAt(s.length() - 1) == ',' ? s.substring(0, s.length() - 1) : s;
        String processedValue = s;
        // Preprocessors run in list order, each receiving the previous one's output.
        for (NumberPreprocessor processor : processors) {
            processedValue = processor.preprocess(processedValue);
        }
        return processedValue;
    }
}
