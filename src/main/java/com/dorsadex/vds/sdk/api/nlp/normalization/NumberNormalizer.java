package com.dorsadex.vds.sdk.api.nlp.normalization;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * <p>
 * The {@link NumberNormalizer} is the interface for processing numbers.
 * For example, this can be used to normalize a long
 * <pre>
 *     1234 5678 1234 5678
 * </pre>
 * to a masked form
 * <pre>
 *     1234 **** **** 5678
 * </pre>
 */
@Api
@Experimental
public interface NumberNormalizer extends Normalizer {


    /**
     * Returns a masked text.
     * <p>
     * For example, {@code normalize("1234 **** **** 5678", "0000 **** **** 0000")}
     * will return <code>1234 ####&nbsp;&nbsp;####&nbsp;&nbsp;5678</code>
     * </p>
     *
     * @param input An input sequence containing a long number to be masked
     * @param mask This number mask.
     *             Each meaningful position in "input" that is non-space symbol must have the corresponding mask symbol:
     *             {@code #&nbsp;&nbsp;#} for number position and {@code&nbsp;&nbsp;*&nbsp;&nbsp;}  for obfuscated symbol,
     *             other characters are identity symbols, which have been stayed as origin.
     * @return input, where any symbol at a non-star position would be saved,
     *         but at any star position will be replaced to its hash sign {@code&nbsp;&nbsp;#} .
     */

    String normalize(final String input, final String mask);

}
