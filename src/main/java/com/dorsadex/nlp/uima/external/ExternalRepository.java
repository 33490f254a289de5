/*
 * Returns the URL the UIMA data resource already carries, resolving nothing further.
 */
package com.dorsadex.nlp.uima.external;

import java.net.URL;

import org.apache.uima.resource.DataResource;

public class ExternalRepository implements Repository {

    @Override
    public URL getURL(DataResource resource) {
        return resource.getUrl();
    }
}
