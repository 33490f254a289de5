/*
 * Fetches a URL with an HTTP GET and returns the body as a string, either decoded as UTF-8 text or
 * Base64-encoded for binary content. Both public methods go through one private download routine
 * and differ only in the byte-to-string function they pass in. That routine reads the whole body
 * into memory, treats any status below 400 as success, and otherwise throws an IOException
 * carrying the converted body.
 */
package com.dorsadex;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UrlUtils {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final CloseableHttpClient httpClient;

    public UrlUtils() {
        this.httpClient = HttpClients.createDefault();
    }

    /**
     * Takes a caller-supplied client in place of the default one that the public constructor
     * builds.
     */
    @VisibleForTesting
    private UrlUtils(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public final String downloadContentFromUrl(final String url) throws IOException {
        return download(url, (byte[] data) -> new String(data, StandardCharsets.UTF_8));
    }

    public final String downloadBinaryContentFromUrl(String url) throws IOException {
        return download(url, (byte[] data) -> Base64.getEncoder().encodeToString(data));
    }

    /**
     * The body is converted before the status is checked, so a failed request's error text is the
     * server's body after the same function, for example Base64 for a binary download.
     */
    private String download(final String url, Function<byte[], String> stringFunction) throws IOException {
        log.info("Start url={} download", url);
        try (final CloseableHttpClient client = httpClient) {
            final CloseableHttpResponse response = client.execute(new HttpGet(url));
            final HttpEntity entity = response.getEntity();
            final boolean isSuccess = isSuccessStatus(response.getStatusLine().getStatusCode());
            final String data = stringFunction.apply(readStream(entity.getContent()));

            if (!isSuccess) {
                throw new IOException("Document cannot be download from url=" + url + " with following error:" + data);
            }

            log.info("Finish download of url={}", url);
            return data;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Closing the buffered wrapper on
     * exit also closes the given stream.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)
        ) {
            final byte[] buffer = new byte[1024];

            for (int length; (length = bufferedInputStream.read(buffer)) != -1; ) {
                byteArrayOutputStream.write(buffer, 0, length);
            }

            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Any status below 400 counts as success, so 200 and 302 pass while 404 and 500 fail.
     */
    private static boolean isSuccessStatus(int statusCode) {
        return statusCode < 400;
    }

}
