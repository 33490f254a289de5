/*
 * Static helpers for chunk annotations. They average scores over a chunk's span, read per-index
 * probabilities for a "start:end" range, and store or read key/value attributes on an
 * ExtendedChunk as two parallel string lists. The attribute methods pair keys and values by
 * position. insertAttributes keeps the two lists aligned because it reads the key and value views
 * of the same map, which iterate in the same order.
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
   * Sets each chunk's score to the mean score of the given annotation type lying inside its span.
   * A chunk that covers none keeps its prior score, and no division by zero happens.
   */
  public static void setProbabilityToChunks(JCas jCas, List<Chunk> chunks,
      Class<? extends ScoredAnnotation> annotationType) {
    for (Chunk chunk : chunks) {
      final List<? extends ScoredAnnotation> annotations = JCasUtil
          .selectCovered(jCas, annotationType, chunk);
      if (!annotations.isEmpty()) {
        double avg = 0.0;
        for (ScoredAnnotation scoredAnnotation : annotations) {
          avg += scoredAnnotation.getScore();
        }
        avg /= annotations.size();
        chunk.setScore(avg);
      }
    }
  }

  /**
   * Returns the mean of the probabilities from start to end, both inclusive, or null when end is
   * at or past the list size. Example: values 0.2, 0.4 and 0.9 with start 0 and end 1 give 0.6 / 2
   * = 0.3.
   */
  public static Double getAverageChunkScore(List<Double> probabilities, int start, int end) {
    if (probabilities.size() <= end) {
      return null;
    }
    Double avgProbability = 0.0;
    for (int i = start; i <= end; i++) {
      avgProbability += probabilities.get(i);
    }
    return (avgProbability / (end - start + 1));
  }

  /**
   * Parses a name such as "3:5" into start 3 and end 5. A name with no second part or with
   * non-numeric parts throws instead of returning.
   */
  public static Double getAverageChunkScore(List<Double> probabilities, String chunkName) {
    String[] chunks = StringUtils.split(chunkName, ":");
    int start = Integer.valueOf(chunks[0]), end = Integer.valueOf(chunks[1]);
    return getAverageChunkScore(probabilities, start, end);
  }

  /**
   * Uses the same "start:end" parsing as the average form, packed into a pair of indexes.
   */
  public static Map<Integer, Double> getChunkScores(List<Double> probabilities, String chunkName) {
    String[] chunks = StringUtils.split(chunkName, ":");
    Pair<Integer, Integer> chunkIndex = Pair.of(Integer.valueOf(chunks[0]), Integer.valueOf(chunks[1]));
    return getChunkScores(probabilities, chunkIndex);
  }

  public static Map<Integer, Double> getChunkScores(List<Double> probabilities, Pair<Integer, Integer> chunkIndex) {
    final Map<Integer, Double> chunkValues = new HashMap<>();
    // If the end index is past the list, the result is an empty map rather than a partial one.
    if (probabilities.size() > chunkIndex.getRight()) {
      for (int i = chunkIndex.getLeft(); i <= chunkIndex.getRight(); i++) {
        chunkValues.put(i, probabilities.get(i));
      }
    }
    return chunkValues;
  }

  public static void insertAttributes(JCas jCas, ExtendedChunk chunk,
      Map<String, String> attributes) {

    // Keys and values come from views of the same map, so the nth key lines up with the nth value.
    List<String> keys = new ArrayList<>(attributes.keySet());
    List<String> values = new ArrayList<>(attributes.values());

    chunk.setAttributeKeys(FSCollectionFactory.createStringList(jCas, keys));
    chunk.setAttributeValues(FSCollectionFactory.createStringList(jCas, values));
  }

  /**
   * Rebuilds the map by pairing stored keys and values by position. Order follows the stored keys,
   * and a repeated key keeps its last value.
   */
  public static Map<String, String> getAttributes(ExtendedChunk chunk) {
    Map<String, String> result = new LinkedHashMap<>();
    List<String> keys = new ArrayList<>(FSCollectionFactory.create(chunk.getAttributeKeys()));
    List<String> values = new ArrayList<>(FSCollectionFactory.create(chunk.getAttributeValues()));
    for (int i = 0; i < keys.size(); i++) {
      result.put(keys.get(i), values.get(i));
    }
    return result;
  }

  /**
   * Matches keys ignoring case and returns the value at the first matching position, or null if
   * none matches.
   */
  public static String getAttributeValue(ExtendedChunk chunk, String attrName) {
    List<String> keys = new ArrayList<>(FSCollectionFactory.create(chunk.getAttributeKeys()));
    for (int i = 0; i < keys.size(); i++) {
      if (keys.get(i).equalsIgnoreCase(attrName)) {
        return chunk.getAttributeValues().getNthElement(i);
      }
    }
    return null;
  }
}
