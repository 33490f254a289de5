/*
 * Decides how the files the base iterator visits become document content. JSON files stay text,
 * and every other file is carried as Base64, so the binary image bytes survive as a string.
 */
package com.dorsadex.nlp.automl.docparser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Parses each file of a folder into an image document: a JSON file is read as text, any other file
 * is an image and handed to the parser in Base64.
 */
public class AutoMLImageDocumentParserIterator extends AutoMLDocumentParserIterator {

    public AutoMLImageDocumentParserIterator(final AutoMLDocumentParser parser,
                                             final String folder,
                                             final DocumentParserConfigurationData parserConfigurationData) {
        super(parser, folder, parserConfigurationData);
    }

    @Override
    protected String readContent(final Path path) throws IOException {
        // The whole file is read into memory at once.
        final byte[] bytes = Files.readAllBytes(path);
        // The extension test ignores case, so "A.JSON" is read as text too; that text is decoded
        // as UTF-8.
        if (path.getFileName().toString().toLowerCase().endsWith(".json")) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
