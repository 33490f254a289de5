/*
 * Builds two chunkers by reflection at init, one over ModelResult and one over GoldOutcome, both
 * producing AutoMLChunk. process then runs them over the document: each chunker gets the elements
 * and their names in the same order and returns chunks. For each chunk, the elements it covers are
 * read back from the document to fill the new chunk element. initialize must run before process,
 * since both chunkers stay null until then.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.document.result.GoldChunk;
import com.dorsadex.document.result.GoldOutcome;
import com.dorsadex.document.result.ModelResult;
import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.nlp.automl.chunking.AutoMLChunk;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Groups the document's token-level ModelResults and GoldOutcomes into ModelResultChunks and
 * GoldChunks with an AutoMLChunking implementation, as ChunkingAnnotator does on a CAS. A model
 * chunk gets the mean score of the results it covers, their values joined with spaces and the
 * fold name; a gold chunk gets only its value.
 */
public class ChunkingProcessor implements AutoMLProcessor {

    /**
     * Used when no class name is given.
     */
    private static final String DEFAULT_CHUNKING_CLASS = AutoMLExpandableBiesoChunking.class.getName();

    private final String chunkingClassName;
    private final String foldName;

    private AutoMLChunking<String, ModelResult, Chunk> modelResultChunking;
    private AutoMLChunking<String, GoldOutcome, Chunk> goldChunking;

    /**
     * @param chunkingClassName AutoMLChunking class with a (Class, Class) constructor; null selects
     *                          AutoMLExpandableBiesoChunking
     * @param foldName          fold name set on every model chunk
     */
    public ChunkingProcessor(String chunkingClassName, String foldName) {
        this.chunkingClassName = chunkingClassName;
        this.foldName = foldName;
    }

    @OnInit
    @SuppressWarnings("unchecked")
    public void initialize() {
        try {
            // Any failure, such as an unknown class, a missing (Class, Class) constructor or a
            // constructor that throws, is rethrown as an SdkException.
            Class<?> chunkingClass = Class.forName(chunkingClassName != null ? chunkingClassName : DEFAULT_CHUNKING_CLASS);
            modelResultChunking = (AutoMLChunking<String, ModelResult, Chunk>) chunkingClass
                    .getDeclaredConstructor(Class.class, Class.class).newInstance(ModelResult.class, AutoMLChunk.class);
            goldChunking = (AutoMLChunking<String, GoldOutcome, Chunk>) chunkingClass
                    .getDeclaredConstructor(Class.class, Class.class).newInstance(GoldOutcome.class, AutoMLChunk.class);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void process(Document document) {
        // Labels are matched to the results by index, so both lists keep the document order.
        List<ModelResult> modelResults = new ArrayList<>(document.findAll(ModelResult.class));
        // The names are taken from the results themselves, so the i-th name belongs to the i-th
        // result.
        List<String> modelResultNames = modelResults.stream().map(ModelResult::getName).collect(Collectors.toList());
        for (Chunk chunk : modelResultChunking.createChunks(document, modelResults, modelResultNames)) {
            // The covered results are looked up again by the chunk's span, not taken from the
            // chunker's input.
            List<ModelResult> coveredNodes = document.findCovered(ModelResult.class, chunk);
            // The score is the mean of the covered scores, e.g. 0.9 and 0.7 give 0.8, and the
            // values "New" and "York" give "New York"; a chunk covering no result gets 0.0 and an
            // empty value.
            document.add(ModelResultChunk.descriptor()
                    .setChunkType(chunk.getChunkType())
                    .setScore(coveredNodes.stream().mapToDouble(ModelResult::getScore).average().orElse(0.0))
                    .setDataValue(coveredNodes.stream().map(ModelResult::getValue).collect(Collectors.joining(" ")))
                    .setFoldName(foldName)
                    .setBegin(chunk.getBegin())
                    .setEnd(chunk.getEnd()));
        }

        // Gold chunks are built after the model chunks are added; they read only GoldOutcomes, so
        // the new model chunks do not affect them.
        List<GoldOutcome> goldOutcomes = new ArrayList<>(document.findAll(GoldOutcome.class));
        List<String> goldOutcomeNames = goldOutcomes.stream().map(GoldOutcome::getName).collect(Collectors.toList());
        for (Chunk chunk : goldChunking.createChunks(document, goldOutcomes, goldOutcomeNames)) {
            List<GoldOutcome> coveredNodes = document.findCovered(GoldOutcome.class, chunk);
            // Unlike model chunks, gold chunks get no score and no fold name.
            document.add(GoldChunk.descriptor()
                    .setChunkType(chunk.getChunkType())
                    .setDataValue(coveredNodes.stream().map(GoldOutcome::getValue).collect(Collectors.joining(" ")))
                    .setBegin(chunk.getBegin())
                    .setEnd(chunk.getEnd()));
        }
    }
}
