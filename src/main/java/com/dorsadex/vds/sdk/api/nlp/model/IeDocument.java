package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.Collection;
import java.util.Optional;

/**
 * Document with {@link Field}s.
 */
@Api
@Experimental
public interface IeDocument extends Document {

    /**
     * Finds a {@link Field} by given name.
     *
     * @param name field name
     * @return {@link Field}
     */
    Optional<Field> findField(String name);

    /**
     * Finds all {@link Field}s.
     *
     * @return Collection of {@link Field}s
     */
    Collection<Field> findFields();

    /**
     * Finds all {@link Field}s with given name.
     *
     * @param name field name
     * @return Collection of {@link Field}s
     */
    Collection<Field> findFields(String name);

    /**
     * Finds information of a {@link Field} by given name
     *
     * @param field name of field
     * @return A {@link FieldInfo}
     */
    Optional<FieldInfo> getFieldInfo(String field);

    /**
     * Finds information of a {@link Field}s
     *
     * @return Collection of {@link Field}s information
     */
    Collection<FieldInfo> getFieldsInfo();
}
