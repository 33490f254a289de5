/*
 * Checked exception, so every caller of readNext and readAll must handle or declare it.
 */
package com.dorsadex.utils.csv;

/**
 * A CSV record that cannot be parsed, such as a quoted field left open at the end of the input.
 */
public class IncorrectLineFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public IncorrectLineFormatException(String message) {
        super(message);
    }
}
