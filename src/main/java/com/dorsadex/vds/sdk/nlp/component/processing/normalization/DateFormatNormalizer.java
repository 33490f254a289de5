/*
 * Tries, in a fixed order, a list of strict date parsers and formats the first successful parse
 * with the output pattern. The parser list is built on first use, after the priority resource is
 * read, so a missing or bad resource shows up only at the first non-blank input. The priority
 * picks which numeric layout, day first or month first, is tried first; the other numeric layout
 * comes next and textual layouts last. Input that no parser accepts is returned unchanged.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a date in one of the usual layouts and writes it with the format pattern (ISO
 * "yyyy-MM-dd" by default). For all-numeric dates the {@link DateFormatPriority} stored for the
 * field (the "date-format-priority.txt" resource) decides whether the day or the month comes
 * first. A text that is no date stays as it is.
 */
public class DateFormatNormalizer implements Normalizer {

    public static final String DEFAULT_FORMAT_PATTERN = "yyyy-MM-dd";

    /**
     * Four-digit year layouts come before two-digit ones within each group.
     */
    private static final List<String> DAY_FIRST = Arrays.asList("d/M/uuuu", "d.M.uuuu", "d-M-uuuu", "d/M/uu", "d.M.uu", "d-M-uu");
    private static final List<String> MONTH_FIRST = Arrays.asList("M/d/uuuu", "M.d.uuuu", "M-d-uuuu", "M/d/uu", "M.d.uu", "M-d-uu");
    /**
     * Textual layouts come last, so numeric layouts are always tried first.
     */
    private static final List<String> TEXTUAL = Arrays.asList("uuuu-M-d", "uuuu/M/d", "d MMM uuuu", "d MMMM uuuu",
            "MMM d uuuu", "MMMM d uuuu", "d-MMM-uuuu", "d-MMM-uu", "MMM d, uuuu", "MMMM d, uuuu");

    private final Resource formatResource;
    private final String formatPattern;
    /**
     * Built lazily and transient, so a deserialized normalizer builds its parsers on first use.
     */
    private transient List<DateTimeFormatter> parsers;

    /**
     * For deserialization of the selected normalizers.
     */
    private DateFormatNormalizer() {
        // Builder defaults apply here: no priority resource, so month first, and the ISO output
        // pattern.
        this(new Builder());
    }

    private DateFormatNormalizer(Builder builder) {
        this.formatResource = builder.formatResource;
        this.formatPattern = builder.formatPattern;
    }

    @Override
    public String normalize(String input) {
        // Null and blank inputs are returned as they are, without building the parsers.
        if (StringUtils.isBlank(input)) {
            return input;
        }
        if (parsers == null) {
            parsers = createParsers(readPriority());
        }
        // Collapsing spaces lets "12  March   2021" match "d MMMM uuuu".
        String text = StringUtils.normalizeSpace(input);
        // The first parser that succeeds wins: with month first "03/04/2021" gives 2021-03-04,
        // with day first 2021-04-03, and "13/04/2021" fails the month-first layouts and falls to
        // day first, giving 2021-04-13.
        for (DateTimeFormatter parser : parsers) {
            try {
                // Locale.US makes month names in the output pattern English.
                return LocalDate.parse(text, parser).format(DateTimeFormatter.ofPattern(formatPattern, Locale.US));
            } catch (DateTimeParseException e) {
                // not this layout
            }
        }
        // Returns the original input, not the whitespace-normalized text.
        return input;
    }

    private DateFormatPriority readPriority() {
        if (formatResource == null) {
            // No resource means month before day.
            return DateFormatPriority.MONTH_PRIOR_DAY;
        }
        try (InputStream in = formatResource.openInputStream()) {
            // The trimmed content must equal an enum constant name exactly; any other text raises
            // IllegalArgumentException, wrapped here with the resource in the message.
            return DateFormatPriority.valueOf(IOUtils.toString(in, StandardCharsets.UTF_8).trim());
        } catch (IOException | IllegalArgumentException e) {
            throw new SdkException("Cannot read date format priority " + formatResource, e);
        }
    }

    private static List<DateTimeFormatter> createParsers(DateFormatPriority priority) {
        // Preferred numeric layouts first, the other numeric layouts second, textual layouts last.
        List<String> patterns = new ArrayList<>(priority == DateFormatPriority.DAY_PRIOR_MONTH ? DAY_FIRST : MONTH_FIRST);
        patterns.addAll(priority == DateFormatPriority.DAY_PRIOR_MONTH ? MONTH_FIRST : DAY_FIRST);
        patterns.addAll(TEXTUAL);
        List<DateTimeFormatter> result = new ArrayList<>();
        for (String pattern : patterns) {
            // Case-insensitive parsing accepts "mar" or "MARCH"; STRICT rejects dates such as
            // 31/02/2021 and needs "uuuu", since strict resolving of "yyyy" needs an era; "uu"
            // reads "21" as 2021.
            result.add(new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.US)
                    .withResolverStyle(ResolverStyle.STRICT));
        }
        return result;
    }

    public static class Builder {
        private Resource formatResource;
        /**
         * The ISO pattern is the default, so a builder given no pattern writes dates as
         * yyyy-MM-dd.
         */
        private String formatPattern = DEFAULT_FORMAT_PATTERN;

        public Builder formatResource(Resource formatResource) {
            this.formatResource = formatResource;
            return this;
        }

        public Builder formatPattern(String formatPattern) {
            this.formatPattern = formatPattern;
            return this;
        }

        public DateFormatNormalizer build() {
            return new DateFormatNormalizer(this);
        }
    }
}
