/*
 * Lists the two export formats, each carrying its file extension without a leading dot.
 */
package com.dorsadex.utils.spreadsheet;

/**
 * Definition of supported export types.
 *
 */
public enum SpreadsheetType {

    XLSX("xlsx"),
    CSV("csv");

    private String extension;

    SpreadsheetType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
