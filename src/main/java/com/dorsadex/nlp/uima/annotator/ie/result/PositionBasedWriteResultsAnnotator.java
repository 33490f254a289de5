/*
 * Scores a document by span. Each model chunk is matched to a gold chunk lying inside its span,
 * giving a true positive when one exists and a false positive otherwise. Every gold chunk left
 * unmatched then becomes a false negative.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.ModelResultChunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;

public class PositionBasedWriteResultsAnnotator extends BaseWriteResultsAnnotator {

    @Override
    public List<EvaluationFieldResult> getFieldResults(JCas jCas) {
        List<EvaluationFieldResult> evaluationFieldResults = new ArrayList<>();

        Collection<ModelResultChunk> modelResultChunks = JCasUtil.select(jCas, ModelResultChunk.class);

        Set<GoldChunk> matchedGoldChunks = new HashSet<>();

        for (ModelResultChunk modelResultChunk : modelResultChunks) {
            // selectCovered returns only gold chunks lying fully inside the model chunk's span.
            // When several do, the first in index order is taken, and a gold chunk that extends
            // past either end never matches.
            Optional<GoldChunk> goldChunk = JCasUtil.selectCovered(jCas, GoldChunk.class, modelResultChunk).stream().findFirst();
            if (goldChunk.isPresent()) {
                // One gold chunk can match several model chunks and then appears in several true
                // positives; the set only records that it matched, so it is not also reported as a
                // false negative.
                matchedGoldChunks.add(goldChunk.get());
                evaluationFieldResults.add(createTP(modelResultChunk, goldChunk.get()));
            } else {
                evaluationFieldResults.add(createFP(modelResultChunk));
            }
        }

        // add unmatched gold chunks as false negatives
        Collection<GoldChunk> allGoldChunks = JCasUtil.select(jCas, GoldChunk.class);
        for (GoldChunk goldChunk : allGoldChunks) {
            if (!matchedGoldChunks.contains(goldChunk)) {
                evaluationFieldResults.add(createFN(goldChunk));
            }
        }

        return evaluationFieldResults;
    }

    public static class Builder extends BaseWriteResultsAnnotator.Builder<PositionBasedWriteResultsAnnotator> {

        public Builder() {
            super(PositionBasedWriteResultsAnnotator.class);
        }
    }
}
