/*
 * Turns per-token tag sequences into chunk spans, scores those spans, and stores key-value
 * attributes on ExtendedChunk annotations. The tag builders return insertion-ordered maps keyed by
 * "start:end" strings of inclusive token indexes. The score helpers parse those keys back, or take
 * a Pair, and read the matching entries of a per-token score list. Attributes are kept as two
 * parallel string lists, so insertAttributes and both readers depend on a key and its value
 * sharing the same position.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.types.ExtendedChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.fit.util.FSCollectionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.ne.type.Chunk;
import org.cleartk.score.type.ScoredAnnotation;

public class ChunkUtils {

    /**
     * Each chunk's score becomes the mean score of the annotations of the given type lying inside
     * it, and chunks covering none keep their score. Example: covered scores 0.2 and 0.6 give 0.4.
     */
    @SuppressWarnings("unchecked")
    public static void setProbabilityToChunks(JCas jCas, List<Chunk> chunks,
                                              Class<? extends ScoredAnnotation> annotationType) {
        for (Chunk chunk : chunks) {
            List<? extends ScoredAnnotation> annotations;
            if (!(annotations = JCasUtil.selectCovered(jCas, annotationType, chunk)).isEmpty()) {
                double sum = 0;
                for (ScoredAnnotation annotation : annotations) {
                    sum += annotation.getScore();
                }
                chunk.setScore(sum / annotations.size());
            }
        }
    }

    public static Map<String, String> buildBiesoChunks(List<String> tags) {
        Map<String, String> chunks = new LinkedHashMap<>();
        int beginning = 0;
        for (int i = 0; i < tags.size(); i++) {
            String label;
            if (!(label = tags.get(i)).equalsIgnoreCase("O")) {
                String prefix = label.substring(0, 1);
                label = label.substring(2);
                switch (prefix) {
                    case "S":
                        chunks.put(i + ":" + i, label);
                        break;
                    case "B":
                        beginning = i;
                        break;
                    case "E":
                        chunks.put(beginning + ":" + i, label);
                        // After the reset, an E that follows no new B starts its span at token 0.
                        beginning = 0;
                        break;
                }
            }
        }
        return chunks;
    }

    public static Map<String, String> buildIOChunks(List<String> tags) {
        Map<String, String> chunks = new LinkedHashMap<>();
        for (int i = 0; i < tags.size(); i++) {
            String label;
            if (!(label = tags.get(i)).equalsIgnoreCase("O")) {
                String prefix = label.substring(0, 1);
                label = label.substring(2);
                if (prefix.equalsIgnoreCase("I")) {
                    int end = findChunkEnd(tags, label, i);
                    chunks.put(i + ":" + end, label);
                    // Jumping to end lets the loop's i++ resume just after the chunk, so no token
                    // joins two chunks.
                    i = end;
                }
            }
        }
        return chunks;
    }

    /**
     * Moves forward while the next tag is not O and carries the same label, whatever its prefix.
     * It returns the last matching index, which is start itself for a one-token chunk.
     */
    private static int findChunkEnd(List<String> tags, String label, int start) {
        int end = start;
        while (end + 1 < tags.size() && !tags.get(end + 1).equalsIgnoreCase("O")
                && tags.get(end + 1).substring(2).equals(label)) {
            end++;
        }
        return end;
    }


    /**
     * Averages scores from..to, both inclusive, and returns null when to lies outside the list.
     * Example: scores [0.5, 0.7, 0.9] with from 1 and to 2 give (0.7+0.9)/2 = 0.8.
     */
    public static Double getAverageChunkScore(List<Double> scores, int from, int to) {
        if (scores.size() <= to) return null;

        Double avg = 0.0;

        for (int i = from; i <= to; i++) {
           avg += scores.get(i);
        }

        avg = avg / (to - from + 1);

        return avg;
    }

    /**
     * Splits a "start:end" key produced by the chunk builders into its two bounds.
     */
    public static Double getAverageChunkScore(List<Double> scores, String chunk) {
        String[] boundaries = StringUtils.split(chunk, ":");
        return getAverageChunkScore(scores, Integer.valueOf(boundaries[0]), Integer.valueOf(boundaries[1]));
    }

    public static Map<Integer, Double> getChunkScores(List<Double> scores, String chunk) {
        String[] boundaries = StringUtils.split(chunk, ":");
        return getChunkScores(scores, Pair.of(Integer.valueOf(boundaries[0]), Integer.valueOf(boundaries[1])));
    }

    /**
     * Maps every index in the inclusive span to its score. An end index past the list yields an
     * empty map instead of an exception.
     */
    public static Map<Integer, Double> getChunkScores(List<Double> scores, Pair<Integer, Integer> boundaries) {
        Map<Integer, Double> result = new HashMap<>();

        if (scores.size() > boundaries.getRight()) {
            for (int i = boundaries.getLeft(); i <= boundaries.getRight(); i++) {
                result.put(i, scores.get(i));
            }
        }

        return result;
    }

    /**
     * Keys and values are copied in the map's iteration order, so the two lists line up index by
     * index.
     */
    public static void insertAttributes(JCas aJCas, ExtendedChunk anExtendedChunk, Map<String, String> anAttributes) {
        List<String> attributeKeys = new ArrayList<>(anAttributes.keySet());
        List<String> attributeValues = new ArrayList<>(anAttributes.values());

        anExtendedChunk.setAttributeKeys(FSCollectionFactory.createStringList(aJCas, attributeKeys));
        anExtendedChunk.setAttributeValues(FSCollectionFactory.createStringList(aJCas, attributeValues));
    }

    /**
     * Keys and values are paired by position, and a repeated key keeps the value of its last
     * occurrence.
     */
    public static Map<String, String> getAttributes(ExtendedChunk anExtendedChunk) {
        Map<String, String> attributes = new LinkedHashMap<>();

        List<String> attributeKeys = new ArrayList<>(FSCollectionFactory.create(anExtendedChunk.getAttributeKeys()));
        List<String> attributeValues = new ArrayList<>(FSCollectionFactory.create(anExtendedChunk.getAttributeValues()));

        for (int i = 0; i < attributeKeys.size(); i++) {
            attributes.put(attributeKeys.get(i), attributeValues.get(i));
        }

        return attributes;
    }

    /**
     * The key match ignores case, and the value is read at the same index of the values list.
     * Returns null when no key matches.
     */
    public static String getAttributeValue(ExtendedChunk anExtendedChunk, String anAttributeName) {
        List<String> attributeKeys = new ArrayList<>(FSCollectionFactory.create(anExtendedChunk.getAttributeKeys()));
        for (int i = 0; i < attributeKeys.size(); i++) {
            if (attributeKeys.get(i).equalsIgnoreCase(anAttributeName)) {
                return anExtendedChunk.getAttributeValues().getNthElement(i);
            }
        }
        return null;
    }
}
