/*
 * Static helpers that turn bytes into standard Base64 text and back. The private constructor
 * blocks instantiation.
 */
package com.dorsadex.vds.nlp.util;

import java.util.Base64;

public class ImageUtils {

    private ImageUtils() {

    }

    public static String encodeImage(byte[] imageByteArray) {
        return Base64.getEncoder().encodeToString(imageByteArray);
    }

    /**
     * Throws IllegalArgumentException if the input is not valid Base64.
     */
    public static byte[] decodeImage(String imageAsBase64String) {
        return Base64.getDecoder().decode(imageAsBase64String);
    }

}
