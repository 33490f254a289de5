/*
 * Resolves classpath resources through a class's class loader, returning a URL or a UTF-8 reader.
 */
package com.dorsadex.vds.sdk.nlp.util;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class ResourceUtils {

    private ResourceUtils() {
    }

    public static URL getResource(String path) {
        return getResource(ResourceUtils.class, path);
    }

    public static URL getResource(Class clazz, String path) {
        return clazz.getClassLoader().getResource(path);
    }

    public static Reader getResourceReader(String path) {
        // The caller owns the returned reader and must close it.
        return new BufferedReader(new InputStreamReader(ResourceUtils.class.getClassLoader().getResourceAsStream(path), Charsets.UTF_8));
    }
}
