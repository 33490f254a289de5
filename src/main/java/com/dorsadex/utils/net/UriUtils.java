/*
 * Joins a base URL and a path with exactly one slash between them, so base/ and /v1 give base/v1.
 */
package com.dorsadex.utils.net;

import org.apache.commons.lang3.StringUtils;

public class UriUtils {

    private UriUtils() {
    }

    public static String appendPath(String baseUrl, String path) {
        if (StringUtils.isEmpty(path))
            return baseUrl;
        return StringUtils.removeEnd(baseUrl, "/") + "/" + StringUtils.removeStart(path, "/");
    }
}
