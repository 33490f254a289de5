package com.dorsadex.vds.sdk.api.nlp.normalization;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * <p>
 * Interface for creating normalizer.
 * A normalizer is a function, which converts any text to a filler representing the essence of that text.
 *
 * For example, suppose we need to understand in the input data set the travel documents.
 * Almost each line can be considered as a description of some flight or road event:
 * "I fly from New York at the 14 of May 9 AM, it is SU-4 flight with Aeroflot airlines" and
 * "I go with Aeroflot SU-4 flight at 14 of May from New York" are two different notations actually describing the same flight event.
 * Furthermore, there could be misprints "SU-4" instead of the "SY-4" flight, for example.
 * One of challenges in VDS technology is to detect such similarities.
 * Therefore, we use the clustering technique over the whole collection of text sentences.
 * However, we cannot use these human-readable sentences directly for the clustering
 * (we should, at least, convert it to numeric vectors because the mathematical toolkit operates only with numeric data).
 * On the other hand, these sentences contain too much information, which can be useful for actual people,
 * but do not needed for a clustering algorithm.
 * So, we need to extract the essence of these statements and omit all spurious information.
 * This task is crucial because it favorably affects the quality of clustering
 * and correspondingly intelligent classification in our VDS technology
 * (that’s magic phrase “Vector Deep Semantic”, which is the key principle of the entire system).
 * In the airline case, the normalizers collaboration will convert all these sentences above to the common format like this:
 * <pre>
 *     "flight;New York;14 of May;9AM;Aeroflot;SY-4"
 *     {type};{from};{when_date}; {when_time};{airlines};{flight_number}
 * </pre>
 *
 * <p>
 * {@link Normalizer} is the base interface adapted for processing text data.
 * Functions related to processing numbers are encapsulated in a specific {@link NumberNormalizer} interface.
 *
 * <p>
 * Each action performed by a normalizer has been designed to enforce steps towards correct dependencies
 * with utilities provided, like dictionaries or {@link com.dorsadex.vds.sdk.api.nlp.filtering.Filter}s.
 */
@Api
@Experimental
public interface Normalizer {
    /**
     * Returns a text in most basic, meaningful terms.
     *
     * @param input A sentence or phrase to be normalized by this normalizer instance
     * @return Normalized text
     */
    String normalize(final String input);
}
