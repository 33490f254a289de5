/*
 * Iterates over the entries of one folder and parses each into a Document. The listing is taken
 * once in the constructor, and the files are read and parsed one at a time on each call to next.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMLDocumentParserIterator implements Iterator<Document> {
    private static final Logger logger = LoggerFactory.getLogger(AutoMLDocumentParserIterator.class);

    private Iterator<Path> pathIterator;
    private AutoMLDocumentParser parser;
    private DocumentParserConfigurationData parserConfigurationData;

    public AutoMLDocumentParserIterator(final AutoMLDocumentParser parser,
                                        final String folder,
                                        final DocumentParserConfigurationData parserConfigurationData) {
        super();
        this.parser = parser;
        this.parserConfigurationData = parserConfigurationData;

        // Files.list is not recursive and gives no guaranteed order; try-with-resources closes the
        // directory stream once the paths are collected.
        try (Stream<Path> pathStream = Files.list(Paths.get(folder))) {
            pathIterator = pathStream.collect(Collectors.toList()).iterator();
        } catch (final IOException e) {
            logger.error("Unexpected issue with provided folder {}", folder);
            throw new SdkException(String.format("Cannot list folder %s", folder), e);
        }
    }

    @Override
    public boolean hasNext() {
        return pathIterator.hasNext();
    }

    @Override
    public Document next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        final Path path = pathIterator.next();

        try {
            final String content = readContent(path);

            // Only the file name, not the full path, becomes the document name and id.
            return parser.process(content, path.getFileName().toString(), parserConfigurationData);
        } catch (final IOException e) {
            // Only read failures are wrapped here; parser errors reach the caller as thrown.
            throw new SdkException(String.format("Cannot process file %s", path), e);
        }
    }

    /**
     * Reads the whole file as UTF-8; it is protected so a subclass can supply content another way.
     */
    protected String readContent(final Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
