/*
 * Scores a document by text value instead of position. Model and gold chunks are grouped under a
 * normalised value, and values found on both sides are paired up count by count. Values found on
 * one side only become false positives or false negatives. The two flags govern normalisation and
 * so decide which texts count as equal.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.ModelResultChunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;

public class ValueBasedWriteResultsAnnotator extends BaseWriteResultsAnnotator {

    public static final String PARAM_IS_CASE_SENSITIVE = "isCaseSensitive";
    public static final String PARAM_IS_PUNC_INCLUDED = "isPuncCharPrefixSuffixIncluded";

    /**
     * Defaults to true; when false, values are lowercased before grouping, so "Paris" and "paris"
     * share a key.
     */
    @ConfigurationParameter(name = PARAM_IS_CASE_SENSITIVE, mandatory = false, defaultValue = "true")
    private boolean isCaseSensitive;

    /**
     * Defaults to true; when true, values pass through Utilities.removePuncPrefixSuffixAndTrim
     * before grouping.
     */
    @ConfigurationParameter(name = PARAM_IS_PUNC_INCLUDED, mandatory = false, defaultValue = "true")
    private boolean isPuncCharPrefixSuffixIncluded;

    @Override
    public List<EvaluationFieldResult> getFieldResults(JCas jCas) {

        List<EvaluationFieldResult> results = new ArrayList<>();

        // Collect all model result chunks by value
        Multimap<String, ModelResultChunk> modelResultsMap = modelResultsByValue(jCas);

        // Collect all gold chunks by value
        Multimap<String, GoldChunk> goldChunksMap = goldChunksByValue(jCas);

        // Find intersection of chunks values
        Multiset<String> intersection = Multisets.intersection(modelResultsMap.keys(), goldChunksMap.keys());

        // Count overlaps for exact chunks values, remove them from further processing
        HashSet<String> distinctValuesFromIntersection = new HashSet<>(intersection.elementSet());

        distinctValuesFromIntersection.forEach(value -> {

            int overlaps = intersection.count(value);

            // Remove model result chunk with value or create empty list
            List<ModelResultChunk> modelChunks = modelResultsMap.removeAll(value)
                .stream().sorted(Comparator.comparing(ModelResultChunk::getScore).reversed()).collect(Collectors.toList());

            // Remove gold chunks with value or create empty list
            List<GoldChunk> goldChunks = new ArrayList<>(goldChunksMap.removeAll(value));

            // Check which chunks are true positives, false positives or false negatives
            for (int i = 0; i < Math.max(modelChunks.size(), goldChunks.size()); i++) {
                // The first overlaps indices are true positives, and past that only the larger
                // side has entries. With 3 model chunks and 1 gold chunk, i=0 is a TP and i=1 and
                // i=2 are FPs. With 1 model chunk and 2 gold chunks, i=0 is a TP and i=1 is an FN.
                if (i < overlaps) {
                    ModelResultChunk modelChunk = modelChunks.get(i);
                    GoldChunk goldChunk = goldChunks.get(i);
                    results.add(createTP(modelChunk, goldChunk));
                } else if (i < modelChunks.size()) {
                    ModelResultChunk modelChunk = modelChunks.get(i);
                    results.add(createFP(modelChunk));
                } else {
                    GoldChunk goldChunk = goldChunks.get(i);
                    results.add(createFN(goldChunk));
                }
            }
        });

        // Shared values were removed above, so each value left here exists on one side only:
        // leftover model chunks are false positives and leftover gold chunks are false negatives.
        modelResultsMap.values().forEach(modelChunk -> results.add(createFP(modelChunk)));
        goldChunksMap.values().forEach(goldChunk -> results.add(createFN(goldChunk)));

        return results;
    }

    private Multimap<String, ModelResultChunk> modelResultsByValue(JCas jCas) {
        Multimap<String, ModelResultChunk> modelResultsMap = HashMultimap.create();

        Collection<ModelResultChunk> modelResultChunks = JCasUtil.select(jCas, ModelResultChunk.class);
        modelResultChunks.forEach(modelChunk -> modelResultsMap.put(normalize(modelChunk.getValue()), modelChunk));

        return modelResultsMap;
    }

    private Multimap<String, GoldChunk> goldChunksByValue(JCas jCas) {
        Multimap<String, GoldChunk> goldChunksMap = HashMultimap.create();

        Collection<GoldChunk> goldChunks = JCasUtil.select(jCas, GoldChunk.class);
        goldChunks.forEach(modelChunk -> goldChunksMap.put(normalize(modelChunk.getValue()), modelChunk));

        return goldChunksMap;
    }

    /**
     * The case step runs first and the punctuation step second; with both flags at their defaults,
     * only the punctuation step applies.
     */
    private String normalize(String value) {
        String valueNormalised = value;
        if (!isCaseSensitive) {
            valueNormalised = value.toLowerCase();
        }
        if (isPuncCharPrefixSuffixIncluded) {
            valueNormalised = Utilities.removePuncPrefixSuffixAndTrim(valueNormalised);
        }
        return valueNormalised;
    }

    public static class Builder extends BaseWriteResultsAnnotator.Builder<ValueBasedWriteResultsAnnotator> {

        public Builder() {
            super(ValueBasedWriteResultsAnnotator.class);
        }

        @Override
        public Builder addParam(String name, Object value) {
            // Narrows the return type so chained calls can reach isCaseSensitive and
            // isPuncCharPrefixSuffixIncluded.
            return (Builder)super.addParam(name, value);
        }

        public Builder isCaseSensitive(boolean isCaseSensitive) {
            return addParam(PARAM_IS_CASE_SENSITIVE, isCaseSensitive);
        }

        public Builder isPuncCharPrefixSuffixIncluded(boolean isPuncCharPrefixSuffixIncluded) {
            return addParam(PARAM_IS_PUNC_INCLUDED, isPuncCharPrefixSuffixIncluded);
        }
    }
}
