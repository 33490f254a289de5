/*
 * Stores each document's auto-tagged chunks on disk so that a later step can read them back by
 * document name. process copies the type, span and value of every AutoTaggedChunk into
 * AutoTaggedChunkData and writes the list as JSON with GsonUtils.GSON. The static load uses the
 * same GSON and the same file naming, so the two must stay in step. Only the last path segment of
 * the document id names the file. Documents with the same file name in different folders therefore
 * share one output file, and the later one overwrites the earlier.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.automl.chunking.AutoTaggedChunk;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes the document's AutoTaggedChunks as a JSON list into outputFolder, one file per document
 * named "<document file name>.autoTagged.json"; load reads them back for the evaluation of the same
 * document.
 */
public class WriteAutoTaggingChunkProcessor implements AutoMLProcessor {

    private static final String FILE_SUFFIX = ".autoTagged.json";

    private final String outputFolder;

    public WriteAutoTaggingChunkProcessor(String outputFolder) {
        this.outputFolder = outputFolder;
    }

    @Override
    public void process(Document document) {
        // Chunks keep the order findAll returns them in; a document without chunks still gets a
        // file holding an empty JSON list.
        List<AutoTaggedChunkData> chunks = document.findAll(AutoTaggedChunk.class).stream()
                .map(chunk -> new AutoTaggedChunkData(chunk.getChunkType(), chunk.getBegin(), chunk.getEnd(), chunk.getDataValue()))
                .collect(Collectors.toList());
        try {
            // createDirectories returns the folder path and doesn't fail when the folder already
            // exists.
            Path folder = Files.createDirectories(Paths.get(outputFolder));
            // Files.write with no options creates or truncates the file, so reprocessing a
            // document replaces its earlier file.
            Files.write(folder.resolve(fileName(document.getId())), GsonUtils.GSON.toJson(chunks).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * The chunks written for the document file name, or an empty list when none were written.
     */
    public static List<AutoTaggedChunkData> load(String folder, String documentFileName) {
        Path file = Paths.get(folder).resolve(fileName(documentFileName));
        // A missing file means nothing was written for that name and gives an empty, unmodifiable
        // list instead of an error.
        if (!Files.isRegularFile(file)) {
            return Collections.emptyList();
        }
        try {
            // Gson fills AutoTaggedChunkData by reflection on its field names, so renaming a field
            // stops existing files from reading back into it; a zero-length file yields null.
            return GsonUtils.GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                    new TypeToken<List<AutoTaggedChunkData>>() { }.getType());
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private static String fileName(String documentId) {
        // Example: id /in/batch/a.pdf gives a.pdf.autoTagged.json.
        return Paths.get(documentId).getFileName().toString() + FILE_SUFFIX;
    }

    /**
     * Span, type and value of one auto-tagged chunk.
     */
    public static class AutoTaggedChunkData {
        private String chunkType;
        private int begin;
        private int end;
        private String dataValue;

        public AutoTaggedChunkData(String chunkType, int begin, int end, String dataValue) {
            this.chunkType = chunkType;
            this.begin = begin;
            this.end = end;
            this.dataValue = dataValue;
        }

        public String getChunkType() {
            return chunkType;
        }

        public int getBegin() {
            return begin;
        }

        public int getEnd() {
            return end;
        }

        public String getDataValue() {
            return dataValue;
        }
    }
}
