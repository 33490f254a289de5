package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.Collection;
import java.util.Optional;

/**
 * Document with {@link Label}s.
 */
@Api
@Experimental
public interface ClassificationDocument extends Document {

    /**
     * Finds all {@link Label}s
     *
     * @return Collection of {@link Label}s
     */
    Collection<Label> findLabels();

    /**
     * Finds {@link Label} by given name.
     *
     * @param name label name
     * @return {@link Label}
     */
    Optional<Label> findLabel(String name);
}
