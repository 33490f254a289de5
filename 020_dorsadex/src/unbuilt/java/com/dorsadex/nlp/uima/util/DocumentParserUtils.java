package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.docparser.json.JsonDocument;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Extracts text content from file.
 * If document in json format, gets all parts of file and join their text.
 * Otherwise reads file content "as is".
 */
public class DocumentParserUtils {

    private DocumentParserUtils() {
    }

    /**
     * Bytes are decoded with the platform default charset, since no charset is given.
     */
    public static String getFileContent(Path file) throws IOException {
        String fileContent = new String(Files.readAllBytes(file));

        return getContent(fileContent);
    }

    public static String getContent(String fileContent) {
        try {
            // Any failure here, including a null document that Gson returns for empty input, falls
            // through to returning the raw text.
            JsonDocument jsonDocument = GsonUtils.GSON.fromJson(fileContent, JsonDocument.class);

            // Parts are joined with no separator.
            return String.join("", jsonDocument.getTextParts());
        } catch (Exception e) {
            // fallback case. File is not json document => content is usual text file
        }

        return fileContent;
    }
}
