/*
 * Chains normalizers so each one receives the output of the one before.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

import java.util.Arrays;
import java.util.List;

/**
 * Applies normalizers one after the other.
 */
public class CompositeNormalizer implements Normalizer {

    private final List<Normalizer> normalizers;

    public CompositeNormalizer(Normalizer... normalizers) {
        // With no arguments the list is empty and normalize returns its input unchanged.
        this.normalizers = Arrays.asList(normalizers);
    }

    @Override
    public String normalize(String input) {
        String result = input;
        for (Normalizer normalizer : normalizers) {
            // Order matters: a normalizer sees only what the earlier ones left.
            result = normalizer.normalize(result);
        }
        return result;
    }
}
