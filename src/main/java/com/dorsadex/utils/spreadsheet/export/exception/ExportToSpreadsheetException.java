package com.dorsadex.utils.spreadsheet.export.exception;

/**
 * <p>
 * Exception thrown when export to spreadsheet fails
 * </p>
 */
public class ExportToSpreadsheetException extends Exception {
    public ExportToSpreadsheetException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause so its stack trace is not lost.
     */
    public ExportToSpreadsheetException(String message, Throwable e) {
        super(message, e);
    }
}
