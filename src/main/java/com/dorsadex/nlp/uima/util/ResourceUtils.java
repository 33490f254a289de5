/*
 * Loads classpath resources through a class loader, returning a URL, a buffered UTF-8 reader, or
 * the whole resource read as a UTF-8 string.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ResourceUtils {

    private ResourceUtils() {

    }

    public static URL getResource(String path) {
        return getResource(ResourceUtils.class, path);
    }

    /**
     * Resolves the path through the class's loader rather than the class itself, so the path is
     * taken from the classpath root and has no leading slash; an unknown path gives null.
     */
    public static URL getResource(Class clazz, String path) {
        return clazz.getClassLoader().getResource(path);
    }

    public static Reader getResourceReader(String path) {
        return new BufferedReader(new InputStreamReader(ResourceUtils.class.getClassLoader().getResourceAsStream(path), Charsets.UTF_8));
    }

    public static String readResource(String path) throws IOException {
        return IOUtils.toString(getResource(path), Charsets.UTF_8);
    }
}
