/*
 * Matches chunks by position: a gold chunk lying inside a model result chunk's span pairs with
 * that model chunk. Model chunks that hold no gold chunk become false positives. Gold chunks that
 * were never paired become false negatives.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import static org.apache.uima.fit.util.JCasUtil.select;
import static org.apache.uima.fit.util.JCasUtil.selectCovered;

import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.uima.jcas.JCas;

public class PositionBasedWriteResultsAnnotator extends BaseWriteResultsAnnotator {
    @Override
    public List<FieldResult> getFieldResults(JCas cas) {
        List<FieldResult> results = new ArrayList<>();
        Collection<ModelResultChunk> modelResultChunks = select(cas, ModelResultChunk.class);
        Set<GoldChunk> processedGold = new HashSet<>();

        for (ModelResultChunk mr : modelResultChunks) {

            // selectCovered returns the gold chunks within mr's begin and end. Only the first one
            // is paired, and any others are left for the later false-negative pass. A gold chunk
            // already paired can pair again with another model chunk that covers it.
            Optional<GoldChunk> optionalGC = selectCovered(cas, GoldChunk.class, mr).stream().findFirst();

            if (optionalGC.isPresent()) {
                processedGold.add(optionalGC.get());
                results.add(createTP(mr, optionalGC.get()));
            } else {
                results.add(createFP(mr));
            }
        }

        Collection<GoldChunk> goldChunks = select(cas, GoldChunk.class);

        // Only gold chunks recorded in processedGold are skipped, so every unpaired gold chunk
        // gives exactly one FN record.
        for (GoldChunk gc : goldChunks) {
            if (!processedGold.contains(gc)) {
                results.add(createFN(gc));
            }
        }

        return results;
    }


    public static class Builder extends BaseWriteResultsAnnotator.Builder<PositionBasedWriteResultsAnnotator> {

        /**
         * This constructor shall be called from children builders
         *
         */
        public Builder() {
            super(PositionBasedWriteResultsAnnotator.class);
        }

    }


}
