/*
 * Removes from the document every ModelResultChunk except the one with the highest score.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import static java.util.Comparator.comparingDouble;

import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the highest-scored ModelResultChunk in the document and removes the rest, as
 * KeepOnlyHighestScoredModelResultChunksAnnotator does on a CAS.
 */
public class KeepOnlyHighestScoredModelResultChunksProcessor implements AutoMLProcessor {

    @Override
    public void process(Document document) {
        // The chunks are copied into a new list before anything is removed, so removals from the
        // document during forEach don't change what is being iterated.
        List<ModelResultChunk> chunks = new ArrayList<>(document.findAll(ModelResultChunk.class));
        // With zero or one chunk there is nothing to choose. On a score tie the first chunk in
        // document order survives.
        if (chunks.size() > 1) {
            chunks.stream().max(comparingDouble(ModelResultChunk::getScore)).ifPresent(best ->
                    chunks.stream().filter(chunk -> chunk != best).forEach(document::remove));
        }
    }
}
