/*
 * Unmodifiable pair of a source and a destination given as strings; toString shows it as, for
 * example, in.zip -> /data/in.zip.
 */
package com.dorsadex.vds.upload;

/**
 * One upload: a local source path and its destination (a path on the target host, or a sub folder
 * of the experiment's input folder).
 */
public class UploadSpec {
    private final String source;
    private final String destination;

    public UploadSpec(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return source + " -> " + destination;
    }
}
