package com.dorsadex.nlp.uima.external;

import java.io.IOException;
import java.net.URL;

import org.apache.uima.resource.DataResource;

/**
 * This interface represents the repository of external annotator resources as for example models, dictionaries,
 * configuration files, etc.
 *
 */
public interface Repository {

    String REPOSITORY_SETTINGS_KEY = "repository";

    /**
     * Implementations may return null when the resource cannot be located.
     */
    URL getURL(DataResource resourceManager) throws IOException;


}
