package com.dorsadex.vds.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.stereotype.Component;

/**
 * Created only when the "rest-execution-local" Spring profile is active, like the other beans
 * marked with this annotation.
 */
@RestExecutionLocalProfile
@Component
public class ClassUtils {

    public static final String JAR_PREFIX = "jar:";

    /**
     * Get Path of jar which contains class passed by param.
     * @param clazz Class to find inside jar
     * @return Path to jar
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    public File getJarPath(Class<?> clazz)
            throws MalformedURLException, URISyntaxException {
        URL url = getCodeLocation(clazz);
        // A null class gives a null File instead of an exception.
        if (url == null) {
            return null;
        }
        String stringURL = url.toString();
        if (stringURL.startsWith(JAR_PREFIX)) {
            // A location like "jar:file:/x/app.jar!/pkg/" is cut to "file:/x/app.jar". A directory
            // location is used unchanged.
            stringURL = stringURL.substring(JAR_PREFIX.length(), stringURL.indexOf("!/"));
        }
        return new File(new URL(stringURL).toURI());
    }

    private static URL getCodeLocation(Class<?> clazz) {

        if (clazz == null) {
            return null;
        }
        return clazz.getProtectionDomain().getCodeSource().getLocation();
    }

}
