package com.dorsadex.mlbridge.ml.codec.outcome;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * <p>
 * An Outcome Encoder is responsible for encoding (transforming) outcomes
 * into some other kind of representation and decoding them back.
 * </p>
 *
 */
public interface OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> extends Serializable {

    /**
     * <p>Encodes an {@code OUTCOME_TYPE} into an {@code ENCODED_OUTCOME_TYPE}.</p>
     *
     * @param outcome The outcome to encode
     * @return The encoded outcome
     */
    ENCODED_OUTCOME_TYPE encode(OUTCOME_TYPE outcome);

    /**
     * <p>Decodes an {@code ENCODED_OUTCOME_TYPE} back into an {@code OUTCOME_TYPE}.</p>
     *
     * @param encodedOutcome The encoded outcome
     * @return The decoded outcome
     */
    OUTCOME_TYPE decode(ENCODED_OUTCOME_TYPE encodedOutcome);

    /**
     * <p>Finalizes the outcome set,
     * usually by writing outcome set information to disk.</p>
     *
     * @param destinationDir Destination directory in which to put the results
     * @throws IOException if the outcome set information cannot be written
     */
    void finalizeOutcomeSet(File destinationDir) throws IOException;

}
