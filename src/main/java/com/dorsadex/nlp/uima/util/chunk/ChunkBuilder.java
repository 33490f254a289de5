/*
 * Contract for turning per-token label strings into a map from inclusive token spans to label
 * types.
 */
package com.dorsadex.nlp.uima.util.chunk;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

@Deprecated
public interface ChunkBuilder {

    Map<Pair<Integer, Integer>, String> build(List<String> stringLabels);

}
