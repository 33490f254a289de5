/*
 * Finds the file on disk that a class was loaded from, such as its jar, by reading the class's
 * code source location and reducing a jar URL to the file URL inside it.
 */
package com.dorsadex.vds.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.stereotype.Component;

@Component
@RestExecutionLocalProfile
public class ClassUtils {

    public static final String JAR_PREFIX = "jar:";

    public File getJarPath(Class<?> klass) throws MalformedURLException, URISyntaxException {
        URL url = getCodeSourceLocation(klass);
        if (url == null) {
            return null;
        }
        String file = url.toString();
        if(file.startsWith(JAR_PREFIX)) {
            // For example, jar:file:/app.jar!/x becomes file:/app.jar.
            file = file.substring(JAR_PREFIX.length(), file.indexOf("!/"));
        }

        // The remaining URL must convert to a URI, or a checked exception is thrown.
        return new File(new URL(file).toURI());
    }

    private static URL getCodeSourceLocation(Class<?> klass) {
        if (klass == null) {
            return null;
        }
        return klass.getProtectionDomain().getCodeSource().getLocation();
    }
}
