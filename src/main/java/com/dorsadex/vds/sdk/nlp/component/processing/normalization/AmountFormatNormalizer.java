/*
 * Fixes the format pattern of the decimal number normalizer to two decimals unless another pattern
 * is given.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

import com.dorsadex.vds.sdk.api.hypermodel.Resource;

/**
 * {@link DecimalNumberFormatNormalizer} for amounts: two decimals unless a pattern is given, so
 * "1,234.5" gives "1234.50".
 */
public class AmountFormatNormalizer extends DecimalNumberFormatNormalizer {

    public static final String DEFAULT_AMOUNT_PATTERN = "0.00";

    public AmountFormatNormalizer(Resource localeResource) {
        // Uses "0.00", so values come out with exactly two decimals.
        super(localeResource, DEFAULT_AMOUNT_PATTERN);
    }

    public AmountFormatNormalizer(Resource localeResource, String formatPattern) {
        super(localeResource, formatPattern);
    }
}
