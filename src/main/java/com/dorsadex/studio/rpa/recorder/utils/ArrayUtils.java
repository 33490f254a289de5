/*
 * Turns two-dimensional String arrays into other forms: a transposed array, a bracketed text form,
 * or a Base64 string of their Java serialization. toBase64 and fromBase64To2dArray are a pair, and
 * decoding lets only String classes and arrays of them through.
 */
package com.dorsadex.studio.rpa.recorder.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Base64.Decoder;
import java.util.Base64.Encoder;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static final String[] EMPTY_ARRAY = new String[0];

    public static final String[][] EMPTY_2D_ARRAY = new String[0][0];

    private static final ObjectInputFilter STRING_ARRAY_FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.String;!*");

    /**
     * Transposes by copying each column of the input into a row of the result. For example, 2 rows
     * of 3 give 3 rows of 2. The column count comes from row 0, so every row must be at least that
     * long.
     */
    public static String[][] invert2dArray(String[][] array) {
        if (array == null) return EMPTY_2D_ARRAY;
        int rowLength = array.length;
        if (rowLength == 0) return EMPTY_2D_ARRAY;
        int columnLength = array[0].length;
        if (columnLength == 0) return EMPTY_2D_ARRAY;

        String[][] invertedArray = new String[columnLength][rowLength];

        for (int columnOffset = 0; columnOffset < columnLength; ++columnOffset) {
            invertedArray[columnOffset] = columnValues(array, columnOffset);
        }
        return invertedArray;
    }

    /**
     * Returns an empty array for null input; otherwise every row must have an element at
     * columnOffset or an index exception is thrown.
     */
    public static String[] columnValues(String[][] array, int columnOffset) {
        if (array == null) return EMPTY_ARRAY;

        String[] columnValues = new String[array.length];
        for (int rowOffset = 0; rowOffset < array.length; ++rowOffset) {
            columnValues[rowOffset] = array[rowOffset][columnOffset];
        }
        return columnValues;
    }

    public static String toBase64(String[][] array) {
        Objects.requireNonNull(array, "Input array must not be null.");

        // The array is serialized first and then Base64-encoded with the standard alphabet, which
        // is the form fromBase64To2dArray expects.
        byte[] bytes = SerializationUtils.serialize(array);
        Encoder encoder = Base64.getEncoder();
        return new String(encoder.encode(bytes));
    }

    public static String[][] fromBase64To2dArray(String str) {
        Objects.requireNonNull(str, "Input string must not be null.");

        Decoder decoder = Base64.getDecoder();
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which the catch below
        // does not wrap.
        byte[] decodedBytes = decoder.decode(str);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decodedBytes))) {
            // The filter must be set before readObject; it rejects any class other than String,
            // checking arrays by their element type.
            in.setObjectInputFilter(STRING_ARRAY_FILTER);
            return (String[][]) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SerializationException(e);
        }
    }

    public static String toString(String[][] array) {
        Objects.requireNonNull(array, "Input array must not be null.");

        StringJoiner joiner = new StringJoiner(", ");
        for (String[] arrayRow: array) {
            joiner.add(Arrays.toString(arrayRow));
        }
        // For example, rows {"a","b"} and {"c"} become "[[a, b], [c]]".
        return String.format("[%s]", joiner);
    }
}
