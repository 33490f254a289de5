/*
 * Checked exception that keeps the raw reason, the file and the parser type as fields, and builds
 * its exception message from all three.
 */
package com.dorsadex.ml.statistics.exception;

import com.dorsadex.ml.statistics.service.impl.ParserTypes;

import java.io.File;

public class InvalidFileFormatException extends Exception {

    private String reason;
    private File file;
    private ParserTypes parserType;

    public InvalidFileFormatException(String message, File file, ParserTypes parserType) {
        super(createMessage(message, file, parserType));
        this.reason = message;
        this.file = file;
        this.parserType = parserType;
    }

    public InvalidFileFormatException(String message, Throwable cause, File file, ParserTypes parserType) {
        super(createMessage(message, file, parserType), cause);
        this.reason = message;
        this.file = file;
        this.parserType = parserType;
    }

    /**
     * Joins reason, file and parser type: reason "bad header" with file data/a.json gives "bad
     * header data/a.json, parser = " followed by the parser type's string form; a null file or
     * parser prints as null.
     */
    private static String createMessage(String message, File file, ParserTypes parserType) {
        return String.format("%s %s, parser = %s", message, file, parserType);
    }

    public String getReason() {
        return reason;
    }

    public File getFile() {
        return file;
    }

    public ParserTypes getParserType() {
        return parserType;
    }
}
