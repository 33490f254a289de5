/*
 * Passes outcome strings through unchanged in both directions, so decode(encode(x)) returns x,
 * null included.
 */
package com.dorsadex.mlbridge.ml.codec.outcome.impl;

import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;

/**
 * Keeps outcomes as they are: for writers whose training data holds the outcome names.
 */
public class StringToStringOutcomeEncoder implements OutcomeEncoder<String, String> {

    /**
     * A fixed serial version keeps serialized encoders, such as those stored with a model,
     * readable after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public String encode(String outcome) {
        return outcome;
    }

    @Override
    public String decode(String encodedOutcome) {
        return encodedOutcome;
    }

    /**
     * Writes nothing to the directory.
     */
    @Override
    public void finalizeOutcomeSet(File destinationDir) {
        // names need no lookup table
    }
}
