/*
 * Scores by position: a model chunk is a true positive when at least one gold chunk lies within
 * its span and a false positive otherwise. Every gold chunk that no model chunk claimed becomes a
 * false negative. Results come in two passes, model chunks first and then the unmatched gold
 * chunks.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.document.result.GoldChunk;
import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class PositionBasedWriteResultsProcessor extends BaseWriteResultsProcessor {

    public PositionBasedWriteResultsProcessor(Builder builder) {
        fieldName = builder.fieldName;
        foldName = builder.foldName;
        autoTaggedChunksFolder = builder.autoTaggedChunksFolder;
        outputFolder = builder.outputFolder;
    }

    @Override
    public List<EvaluationFieldResult> getFieldResults(Document document) {
        List<EvaluationFieldResult> results = new ArrayList<>();

        Collection<ModelResultChunk> modelChunks = document.findAll(ModelResultChunk.class);
        // Gold chunks already paired with a model chunk, consulted in the second pass.
        Set<GoldChunk> matchedGoldChunks = new HashSet<>();

        for (ModelResultChunk modelResult : modelChunks) {
            // Only the first covered gold chunk is paired; other gold chunks inside the same model
            // chunk stay unmatched and are later reported as false negatives.
            Optional<GoldChunk> optionalGoldChunk = document.findCovered(GoldChunk.class, modelResult).stream().findFirst();
            if (optionalGoldChunk.isPresent()) {
                matchedGoldChunks.add(optionalGoldChunk.get());
                // True Positive
                results.add(createTP(modelResult, optionalGoldChunk.get()));
            } else {
                // False Positive
                results.add(createFP(modelResult));
            }
        }

        // Runs after the first loop so that matchedGoldChunks is complete.
        Collection<GoldChunk> allGoldChunks = document.findAll(GoldChunk.class);
        for (GoldChunk gold : allGoldChunks) {
            if (!matchedGoldChunks.contains(gold)) {
                // False Negative
                results.add(createFN(gold));
            }
        }

        return results;
    }

    /**
     * Overrides build() so the shared builder settings produce this processor.
     */
    public static class Builder extends BaseWriteResultsProcessor.Builder {
        @Override
        public PositionBasedWriteResultsProcessor build() {
            return new PositionBasedWriteResultsProcessor(this);
        }
    }

}
