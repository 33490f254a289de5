/*
 * Strips currency symbols and whole-word ISO currency codes from a text, then trims the ends.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.lookup.reference.impl.dictionary.CurrencyDictionaryProvider;
import com.dorsadex.vds.sdk.nlp.model.Currency;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Removes currency symbols and ISO currency codes from an amount: "USD 1,200.50 $" gives "1,200.50".
 */
public class CurrencyRemoveNormalizer implements Normalizer {

    /**
     * Built on first use from the currency dictionary; transient, so it is rebuilt after
     * deserialization.
     */
    private transient Pattern currencyPattern;

    @Override
    public String normalize(String input) {
        if (input == null) {
            return null;
        }
        if (currencyPattern == null) {
            // Codes are quoted, so any character in them is matched literally.
            String codes = new CurrencyDictionaryProvider().getDictionary().stream()
                    .map(Currency::getIsoCode)
                    .map(Pattern::quote)
                    .collect(Collectors.joining("|"));
            // \p{Sc} matches any currency symbol; word boundaries keep codes to whole words, so
            // "usd 5" loses "usd" but "USDX" stays, and CASE_INSENSITIVE matches codes in any
            // case.
            currencyPattern = Pattern.compile("\\p{Sc}|\\b(?:" + codes + ")\\b", Pattern.CASE_INSENSITIVE);
        }
        // Only the ends are trimmed: "€ 5" gives "5", but spaces inside the amount stay.
        return currencyPattern.matcher(input).replaceAll("").trim();
    }
}
