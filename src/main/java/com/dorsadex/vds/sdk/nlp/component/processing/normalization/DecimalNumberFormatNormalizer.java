/*
 * Turns a number written in a detected locale into one fixed notation. The locale is read lazily,
 * once, from a JSON resource on the first normalize call and kept in a field. normalize removes
 * spaces and stray leading and trailing characters. It then parses the rest with the locale's
 * NumberFormat as a BigDecimal and writes it with the pattern, using US symbols. A text that does
 * not parse in full comes back unchanged.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Reads a number written in the locale detected from the gold values (the "locale.json" of the
 * field, {@link Locale#US} when none was detected) and writes it with a {@link DecimalFormat}
 * pattern: "1.234,5" in a German locale gives "1234.5". A text that is no number stays as it is.
 */
public class DecimalNumberFormatNormalizer implements Normalizer {

    /**
     * No grouping, no trailing zeros and at most ten fraction digits: 1234.50 gives "1234.5" and
     * 7.00 gives "7".
     */
    public static final String DEFAULT_PATTERN = "0.##########";

    private final Resource localeResource;
    private final String formatPattern;
    /**
     * Null until the first normalize call fills it from localeResource; every later call reuses
     * it.
     */
    private transient Locale locale;

    public DecimalNumberFormatNormalizer(Resource localeResource) {
        this(localeResource, DEFAULT_PATTERN);
    }

    public DecimalNumberFormatNormalizer(Resource localeResource, String formatPattern) {
        this.localeResource = localeResource;
        this.formatPattern = formatPattern;
    }

    @Override
    public String normalize(String input) {
        if (input == null) {
            return null;
        }
        if (locale == null) {
            locale = readLocale(localeResource);
        }
        // spaces are group separators in many locales, and OCR adds stray ones
        String text = input.replaceAll("[\\s\\u00a0]", "").replaceAll("^[^\\d\\-.,]+|[^\\d]+$", "");
        // By now text has lost all whitespace and no-break spaces, any leading run of characters
        // other than digits, minus, dot and comma, and any trailing non-digits: "EUR 1.234,50 €"
        // becomes "1.234,50", and "5." becomes "5".
        ParsePosition position = new ParsePosition(0);
        // setParseBigDecimal applies only to a DecimalFormat, hence the check; a BigDecimal result
        // keeps every digit of a long number exact instead of going through a double.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        if (numberFormat instanceof DecimalFormat) {
            ((DecimalFormat) numberFormat).setParseBigDecimal(true);
        }
        Number number = numberFormat.parse(text, position);
        // An empty text, a failed parse or unparsed leftovers, as in "1a2" where parsing stops
        // after the "1", return the original input with its spacing intact.
        if (number == null || text.isEmpty() || position.getIndex() != text.length()) {
            return input;
        }
        // US symbols make the separator a dot whatever the default locale; a result that is not
        // already a BigDecimal is converted through its string form.
        return new DecimalFormat(formatPattern, DecimalFormatSymbols.getInstance(Locale.US))
                .format(number instanceof BigDecimal ? number : new BigDecimal(number.toString()));
    }

    private static String text(JsonObject json, String name) {
        // Locale's constructor rejects null, so a missing member becomes an empty string instead.
        return json.has(name) ? json.get(name).getAsString() : "";
    }

    /**
     * The locale stored (as JSON) by the number locale analyzer; {@link Locale#US} when it stored none.
     */
    static Locale readLocale(Resource resource) {
        InputStream in;
        try {
            in = resource.openInputStream();
        } catch (SdkException | IllegalStateException e) {
            // no locale was detected for the field, so no file was written
            return Locale.US;
        }
        // read field by field: the private constructors of Locale are closed to reflection
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
            // Only language, country and variant are restored from the JSON; any other member is
            // ignored.
            return new Locale(text(json, "language"), text(json, "country"), text(json, "variant"));
        } catch (IOException | RuntimeException e) {
            // Malformed JSON, a root that is not an object or a member that is not a string
            // surfaces as an SdkException naming the resource, while a missing file fell back to
            // US above.
            throw new SdkException("Cannot read locale " + resource, e);
        }
    }
}
