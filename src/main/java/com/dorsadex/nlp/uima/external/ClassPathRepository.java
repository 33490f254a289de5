/*
 * Resolves the resource's URI string as a resource name on this class's class loader.
 */
package com.dorsadex.nlp.uima.external;

import java.net.URL;

import org.apache.uima.resource.DataResource;

public class ClassPathRepository implements Repository {

    @Override
    public URL getURL(DataResource resource) {
        return this.getClass().getClassLoader().getResource(resource.getUri().toString());
    }
}
