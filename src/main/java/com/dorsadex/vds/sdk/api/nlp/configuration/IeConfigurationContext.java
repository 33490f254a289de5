package com.dorsadex.vds.sdk.api.nlp.configuration;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;

/**
 * Information Extraction context.
 */
@Api
@Experimental
public interface IeConfigurationContext extends ConfigurationContext {
    /**
     * Gets description of the field to extract.
     *
     * @return field information
     */
    FieldInfo getField();
}
