/*
 * Scores one field's token-level predictions against gold labels at chunk level for a named fold.
 * aggregate copies each record's predicted class, gold class, score and token into parallel lists,
 * then builds chunks from both label sequences with the injected ChunkBuilder. It emits one
 * FieldResult per gold chunk plus one per predicted chunk whose span matches no gold span. Chunks
 * are matched only by exact span, so a prediction on a gold span is reported with that gold chunk
 * even when its class differs.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.ml.statistics.json.JsonRecord;
import com.dorsadex.nlp.uima.util.chunk.ChunkBuilder;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class FieldResultsAggregator {

    private ChunkBuilder chunkBuilder;
    private String fieldName;
    private String foldName;

    public FieldResultsAggregator(ChunkBuilder chunkBuilder, String fieldName, String foldName) {
        this.chunkBuilder = chunkBuilder;
        this.fieldName = fieldName;
        this.foldName = foldName;
    }

    public List<FieldResult> aggregate(List<JsonRecord> list) {
        List<String> prediction = new ArrayList<>(list.size());
        List<Double> scores = new ArrayList<>(list.size());
        List<String> gold = new ArrayList<>(list.size());
        List<String> features = new ArrayList<>(list.size());
        
        list.forEach(r -> {
            prediction.add(r.getExtractedClass());
            gold.add(r.getGoldClass());
            scores.add(r.getScore());
            features.add(r.getToken());
        });

        Map<Pair<Integer, Integer>, String> predictedChunks = chunkBuilder.build(prediction);
        Map<Pair<Integer, Integer>, String> goldChunks = chunkBuilder.build(gold);

        List<FieldResult> results = new ArrayList<>();

        Set<Pair<Integer, Integer>> processedPredictedChunks = new HashSet<>();

        // First pass: a gold chunk whose exact span was also predicted takes that predicted class.
        // Otherwise its extraction is recorded as "O".
        goldChunks.entrySet().forEach(e -> {
            String gold_class = e.getValue();
            Pair<Integer, Integer> chunkBoundaries = e.getKey();

            String predictedClass = predictedChunks.get(e.getKey());
            Map<Integer, Double> chunkScores = ChunkUtils.getChunkScores(scores, chunkBoundaries);

            // Marking the span keeps the second pass from reporting it again.
            processedPredictedChunks.add(chunkBoundaries);

            // The mean runs over the per-token scores in the span. An empty map, as when the span
            // runs past the score list, gives 0.
            double averageScore = chunkScores.values().stream().mapToDouble(k -> k).average().orElse(0);

            String value = joinTokens(features, chunkBoundaries);

            FieldResult result = new FieldResult()
                    .setName(fieldName)
                    .setFoldName(foldName)
                    .setGold(gold_class)
                    .setGoldValue(value != null ? value : null);

            if (predictedClass != null) {
                result.setExtracted(predictedClass);
                result.setExtractedValue(value != null ? value : null);
                result.setScores(predictedClass, averageScore);
            } else {
                result
                    .setExtracted("O")
                    .setScores("O", averageScore)
                    ;
            }

            results.add(result);

        });

        // Second pass: predicted spans absent from gold become results with gold "O". Their score
        // comes from getAverageChunkScore and is null when the span exceeds the score list. The
        // extracted value falls back to the class name when any token in the span is null.
        predictedChunks.entrySet().forEach(e -> {
            Pair<Integer, Integer> chunkBoundaries = e.getKey();
            String predictedClass = e.getValue();

            if (!goldChunks.containsKey(chunkBoundaries) && !processedPredictedChunks.contains(chunkBoundaries)) {
                Double score = ChunkUtils.getAverageChunkScore(scores, chunkBoundaries.getLeft(), chunkBoundaries.getRight());
                String value = joinTokens(features, chunkBoundaries);
                results.add(new FieldResult()
                        .setName(fieldName)
                        .setFoldName(foldName)
                        .setExtracted(predictedClass)
                        .setGold("O")
                        .setExtractedValue(value != null ? value: predictedClass )
                        .setScores(predictedClass, score));

            }
        });

        return results;
    }

    /**
     * Joins the tokens of the inclusive span with single spaces, or returns null if any of them is
     * null. Example: tokens [New, York, is] with span (0,1) give "New York".
     */
    private static String joinTokens(List<String> features, Pair<Integer, Integer> chunkBoundaries) {
        List<String> values = features.subList(chunkBoundaries.getLeft(), chunkBoundaries.getRight() + 1);
        if (!values.contains(null)) {
            return String.join(" ", values);
        } else {
            return null;
        }
    }


}
