/*
 * Classpath-backed Resource that opens its content as a stream through Class.getResource and never
 * exposes a file-system Path.
 */
package com.dorsadex.vds.nlp.uima.resource;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

public class ClassPathResource implements Resource {

    private String path;

    /**
     * A missing leading slash is added so getResource resolves from the classpath root rather than
     * this class's package, e.g. "models/a.txt" becomes "/models/a.txt". A null path throws
     * NullPointerException here.
     */
    public ClassPathResource(String path) {
        if (!path.startsWith("/")) {
            this.path = "/" + path;
        } else {
            this.path = path;
        }
    }

    @Override
    public InputStream openInputStream() {
        try {
            URL url = this.getClass().getResource(path);
            // A missing resource is raised as IOException so it gets the same SdkException
            // wrapping as a failed open. The caller owns the returned stream and must close it.
            if (url == null) {
                throw new IOException(String.format("Resource %s not found on classpath.", path));
            }
            return url.openStream();
        } catch (IOException e) {
            throw new SdkException(String.format("Unable to open input stream for %s.", path), e);
        }
    }

    @Override
    public Path getPath() {
        throw new UnsupportedOperationException(String.format("Getting path for classpath resource %s is unsupported", path));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("path", path)
                .toString();
    }

    public static ClassPathResource from(String path){
        return new ClassPathResource(path);
    }

}
