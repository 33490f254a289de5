/*
 * Runs as an AutoMLProcessor: for each Chunk in the document it adds one Field built through
 * Field.descriptor(), copying name, value, score and span, and also storing value and score as
 * string attributes.
 */
package com.dorsadex.automl.annotator.ie.chunk;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each chunk the model extracted into a field of the same span: the chunk type is the field
 * name, the chunk text its value, and the chunk score its score.
 */
public class ConvertChunkToFieldProcessor implements AutoMLProcessor {

    @Override
    public void process(Document document) {
        // Looping over this separate list means the fields added inside the loop are never visited
        // by it, and the collection findAll returned is not iterated while the document changes.
        List<Chunk> chunks = new ArrayList<>(document.findAll(Chunk.class));
        for (Chunk chunk : chunks) {
            // The score is stored twice: as the numeric field score and, through String.valueOf,
            // as the score attribute, e.g. 0.75 becomes "0.75".
            document.add(Field.descriptor()
                    .setName(chunk.getChunkType())
                    .setValue(chunk.getDataValue())
                    .setScore(chunk.getScore())
                    .setAttribute("data-value", chunk.getDataValue())
                    .setAttribute("score", String.valueOf(chunk.getScore()))
                    .setBegin(chunk.getBegin())
                    .setEnd(chunk.getEnd()));
        }
    }
}
