/*
 * Matches chunks by normalized value text instead of position. Model and gold chunks are grouped
 * by value. For each value found on both sides, the smaller of the two counts are paired as true
 * positives, with the highest-scoring model chunks first. The extra chunks of that value become
 * false positives or false negatives. Values found on only one side become all false positives or
 * all false negatives.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import static org.apache.uima.fit.util.JCasUtil.select;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;

public class ValueBasedWriteResultsAnnotator extends BaseWriteResultsAnnotator {

    public static final String PARAM_IS_CASE_SENSITIVE = "isCaseSensitive";
    public static final String PARAM_IS_PUNC_INCLUDED = "isPuncCharPrefixSuffixIncluded";

    /**
     * Defaults to true. When false, values are lowercased before they are compared.
     */
    @ConfigurationParameter(name = PARAM_IS_CASE_SENSITIVE, mandatory = false, defaultValue = "true")
    private boolean isCaseSensitive;

    /**
     * Defaults to true. When true, each value also goes through
     * Utilities.removePuncPrefixSuffixAndTrim before it is compared.
     */
    @ConfigurationParameter(name = PARAM_IS_PUNC_INCLUDED, mandatory = false, defaultValue = "true")
    private boolean isPuncCharPrefixSuffixIncluded;


    @Override
    public List<FieldResult> getFieldResults(JCas cas) {
        List<FieldResult> results = new ArrayList<>();

        Multimap<String, ModelResultChunk> modelResultChunksByValue = getModelResultChunksByValue(cas);
        Multimap<String, GoldChunk> goldChunksByValue = getGoldChunksByValue(cas);

        // For each value, the intersection count is the smaller of the two key counts. For
        // example, 3 model chunks and 1 gold chunk with value "acme" give a count of 1.
        Multiset<String> commonValues = Multisets.intersection(modelResultChunksByValue.keys(),
                goldChunksByValue.keys());


        // The intersection is a Guava view over both multimaps' keys, and removeAll below changes
        // them. The values are therefore copied first, and count is read before removeAll;
        // afterwards the view would report 0.
        HashSet<String> common = new HashSet<>(commonValues.elementSet());
        common.forEach(cV -> {
            int count = commonValues.count(cV);
            // Sorting by descending score means the best-scoring model chunks take the
            // true-positive slots.
            List<ModelResultChunk> mrs = modelResultChunksByValue.removeAll(cV).stream()
                    .sorted(Comparator.comparing(ModelResultChunk::getScore).reversed())
                    .collect(Collectors.toList());

            // Gold chunks keep whatever order HashMultimap returns, so which gold chunk pairs with
            // which model chunk is not fixed.
            List<GoldChunk> gcs = new ArrayList<>(goldChunksByValue.removeAll(cV));

            // Trace with 3 model chunks, 1 gold chunk and count 1: i=0 gives TP, and i=1 and i=2
            // give FP. With 1 model chunk and 2 gold chunks, i=0 gives TP and i=1 gives FN.
            for (int i = 0; i < Math.max(mrs.size(), gcs.size()); i++) {

                if (i < count) {
                    results.add(createTP(mrs.get(i), gcs.get(i)));
                } else if (i < mrs.size()) {
                    results.add(createFP(mrs.get(i)));
                } else {
                    results.add(createFN(gcs.get(i)));
                }
            }
        });

        // After the removals, the keys left in each map exist only on that side.
        modelResultChunksByValue.values().forEach(modelResultChunk -> results.add(createFP(modelResultChunk)));
        goldChunksByValue.values().forEach(gc -> results.add(createFN(gc)));

        return results;
    }

    private Multimap<String, ModelResultChunk> getModelResultChunksByValue(JCas jCas) {
        // The key is the normalized value, so chunks that differ only in the ways normalizeValue
        // removes share a key.
        Multimap<String, ModelResultChunk> valueModelResultChunksMap = HashMultimap.create();

        select(jCas, ModelResultChunk.class).forEach(mrc -> {
            valueModelResultChunksMap.put(normalizeValue(mrc.getValue()), mrc);
        });

        return valueModelResultChunksMap;
    }


    private Multimap<String, GoldChunk> getGoldChunksByValue(JCas jCas) {
        Multimap<String, GoldChunk> valueGoldChunksMap = HashMultimap.create();

        select(jCas, GoldChunk.class).forEach(gc -> {
            valueGoldChunksMap.put(normalizeValue(gc.getValue()), gc);
        });

        return valueGoldChunksMap;
    }

    /**
     * Lowercasing happens before punctuation handling. With isCaseSensitive false, value must be
     * non-null because toLowerCase is called on it. For example, "ACME" becomes "acme".
     */
    private String normalizeValue(String value) {
        String modifiedValue = value;
        if (!isCaseSensitive) {
            modifiedValue = value.toLowerCase();
        }

        if (isPuncCharPrefixSuffixIncluded) {
            modifiedValue = Utilities.removePuncPrefixSuffixAndTrim(modifiedValue);
        }

        return modifiedValue;
    }

    public static class Builder extends BaseWriteResultsAnnotator.Builder<ValueBasedWriteResultsAnnotator> {

        /**
         * This constructor shall be called from children builders
         *
         */
        public Builder() {
            super(ValueBasedWriteResultsAnnotator.class);
        }

        @Override
        public Builder addParam(String paramName, Object paramValue) {
            // Overridden again so the two setters below can chain on this subclass's Builder.
            return (Builder) super.addParam(paramName, paramValue);
        }

        public Builder isCaseSensitive(boolean value) {
            return addParam(PARAM_IS_CASE_SENSITIVE, value);
        }

        public Builder isPuncCharPrefixSuffixIncluded(boolean value) {
            return addParam(PARAM_IS_PUNC_INCLUDED, value);
        }
    }
}
