/*
 * Treats the resource URI string as a file system path and returns it as an absolute file URL.
 */
package com.dorsadex.nlp.uima.external;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.uima.resource.DataResource;

public class LocalRepository implements Repository {


    @Override
    public URL getURL(DataResource resource) throws IOException {
        Path path = Paths.get(resource.getUri().toString());
        return path.toAbsolutePath().toUri().toURL();
    }
}
