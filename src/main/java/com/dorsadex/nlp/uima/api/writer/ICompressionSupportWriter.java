package com.dorsadex.nlp.uima.api.writer;

/**
 * Common interface for writer that support feature compression.
 */
public interface ICompressionSupportWriter {

    /**
     * Enable or disable compression for serialized features.
     *
     * @param enabled flag for compression
     */
    void setCompression(boolean enabled);

}
