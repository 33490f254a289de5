/*
 * Processing-specific subtype of SdkException for document processing failures; being unchecked,
 * it needs no throws clause, and the constructors only forward message and cause.
 */
package com.dorsadex.vds.sdk.api.nlp.processing;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.exception.SdkException;

/**
 * Thrown by a {@link Processor} that fails to process a document.
 */
@Api
@Experimental
public class ProcessingException extends SdkException {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
