/*
 * Configuration-specific subtype of SdkException, so callers can catch bad or unloadable
 * configuration apart from other failures, or all of them as SdkException; the constructors only
 * delegate.
 */
package com.dorsadex.vds.sdk.api.nlp.configuration;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.exception.SdkException;

/**
 * Thrown when a model or component configuration is invalid or cannot be loaded.
 */
@Api
@Experimental
public class IllegalConfigurationException extends SdkException {

    private static final long serialVersionUID = 1L;

    public IllegalConfigurationException(String message) {
        super(message);
    }

    public IllegalConfigurationException(Throwable cause) {
        super(cause);
    }

    public IllegalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
