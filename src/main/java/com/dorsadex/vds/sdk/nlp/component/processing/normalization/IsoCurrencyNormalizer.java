package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

/**
 * Turns a currency text into the most similar ISO 4217 code (see
 * {@link com.dorsadex.vds.sdk.nlp.normalization.impl.IsoCurrencyNormalizer}).
 */
public class IsoCurrencyNormalizer extends com.dorsadex.vds.sdk.nlp.normalization.impl.IsoCurrencyNormalizer {
}
