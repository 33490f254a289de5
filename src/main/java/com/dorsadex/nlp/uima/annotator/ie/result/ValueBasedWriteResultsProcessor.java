/*
 * Scores by value: model and gold chunks are grouped by their normalized text, and chunks are
 * paired within each value regardless of position. For a value found on both sides, the first
 * min(model, gold) pairs are true positives and the surplus becomes false positives or false
 * negatives. A value found on only one side yields only false positives or only false negatives.
 * Normalization can lowercase and can strip punctuation at the ends, as set on the Builder.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.document.result.GoldChunk;
import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class ValueBasedWriteResultsProcessor extends BaseWriteResultsProcessor {

    private boolean isCaseSensitive;
    private boolean isPuncCharPrefixSuffixIncluded;

    public ValueBasedWriteResultsProcessor(Builder builder) {
        isCaseSensitive = builder.isCaseSensitive;
        isPuncCharPrefixSuffixIncluded = builder.isPuncCharPrefixSuffixIncluded;
        fieldName = builder.fieldName;
        foldName = builder.foldName;
        autoTaggedChunksFolder = builder.autoTaggedChunksFolder;
        outputFolder = builder.outputFolder;
    }

    @Override
    public List<EvaluationFieldResult> getFieldResults(Document document) {
        List<EvaluationFieldResult> results = new ArrayList<>();

        Multimap<String, ModelResultChunk> modelResults = indexModelResultsByValue(document);
        Multimap<String, GoldChunk> gold = indexGoldChunksByValue(document);

        // The intersection's count for a value is the smaller of its two counts, e.g. 3 model
        // chunks and 1 gold chunk for "acme" give 1.
        Multiset<String> commonValues = Multisets.intersection(modelResults.keys(), gold.keys());

        // elementSet is copied because commonValues is a live view over both key multisets, and
        // the removeAll calls below shrink them during the iteration.
        new HashSet<>(commonValues.elementSet()).forEach(value -> {
            // Read before removeAll, which would take this value out of the view and make its
            // count 0.
            int commonCount = commonValues.count(value);

            // removeAll takes the value's chunks out of the map, so after this loop only one-sided
            // values remain. Sorting by descending score lets the best-scoring model chunks take
            // the true positive slots.
            List<ModelResultChunk> modelResultChunks = modelResults.removeAll(value).stream()
                    .sorted(Comparator.comparing(Chunk::getScore).reversed()).collect(Collectors.toList());
            List<GoldChunk> goldChunks = new ArrayList<>(gold.removeAll(value));

            // Walks to the end of the longer list: with 3 model chunks and 1 gold chunk, j=0 is a
            // true positive and j=1,2 are false positives; with 1 model chunk and 3 gold chunks,
            // j=1,2 are false negatives.
            for (int j = 0; j < Math.max(modelResultChunks.size(), goldChunks.size()); j++) {
                if (j < commonCount) {
                    // True Positive
                    results.add(createTP(modelResultChunks.get(j), goldChunks.get(j)));
                } else if (j < modelResultChunks.size()) {
                    // False Positive
                    results.add(createFP(modelResultChunks.get(j)));
                } else {
                    // False Negative
                    results.add(createFN(goldChunks.get(j)));
                }
            }
        });

        // What is left here are values that no gold chunk had.
        modelResults.values().forEach(chunk -> {
            results.add(createFP(chunk)); // False Positive
        });

        // What is left here are values that no model chunk had.
        gold.values().forEach(goldChunk -> {
            results.add(createFN(goldChunk)); // False Negative
        });

        return results;
    }

    private Multimap<String, ModelResultChunk> indexModelResultsByValue(Document document) {
        // Keys are normalized values, so with case-insensitive matching "Acme" and "ACME" share
        // one key.
        Multimap<String, ModelResultChunk> multimap = HashMultimap.create();

        Collection<ModelResultChunk> modelResultChunks = document.findAll(ModelResultChunk.class);
        modelResultChunks.forEach(modelResultChunk -> {
            multimap.put(normalizeValue(modelResultChunk.getDataValue()), modelResultChunk);
        });

        return multimap;
    }

    private Multimap<String, GoldChunk> indexGoldChunksByValue(Document document) {
        Multimap<String, GoldChunk> multimap = HashMultimap.create();

        document.findAll(GoldChunk.class).forEach(goldChunk -> {
            multimap.put(normalizeValue(goldChunk.getDataValue()), goldChunk);
        });

        return multimap;
    }

    /**
     * Lowercases only when matching is case-insensitive; when isPuncCharPrefixSuffixIncluded is
     * true the value also goes through Utilities.removePuncPrefixSuffixAndTrim. Both flags default
     * to true in the Builder.
     */
    private String normalizeValue(String value) {
        String normalizedString = value;
        if (!isCaseSensitive) {
            normalizedString = value.toLowerCase();
        }
        if (isPuncCharPrefixSuffixIncluded) {
            normalizedString = Utilities.removePuncPrefixSuffixAndTrim(normalizedString);
        }
        return normalizedString;
    }

    /**
     * Adds the two normalization flags to the shared builder settings.
     */
    public static class Builder extends BaseWriteResultsProcessor.Builder {
        private boolean isCaseSensitive = true;
        private boolean isPuncCharPrefixSuffixIncluded = true;

        public Builder isCaseSensitive(boolean isCaseSensitive) {
            this.isCaseSensitive = isCaseSensitive;
            return this;
        }

        public Builder isPuncCharPrefixSuffixIncluded(boolean isPuncCharPrefixSuffixIncluded) {
            this.isPuncCharPrefixSuffixIncluded = isPuncCharPrefixSuffixIncluded;
            return this;
        }

        @Override
        public ValueBasedWriteResultsProcessor build() {
            return new ValueBasedWriteResultsProcessor(this);
        }
    }

}
