package com.dorsadex.nlp.uima.util.chunk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

@Deprecated
public class BiesoChunkBuilder implements ChunkBuilder {

    @Override
    public Map<Pair<Integer, Integer>, String> build(List<String> stringLabels) {
        Map<Pair<Integer, Integer>, String> results = new LinkedHashMap<>();
        {

            Integer lastEntityBegin = null;

            for (int i = 0; i < stringLabels.size(); i++) {
                String stringLabel = stringLabels.get(i);

                if (stringLabel.equalsIgnoreCase("O")) {
                    lastEntityBegin = null;
                    continue;
                }

                // Labels are read as one prefix character, a separator and the type, so "B-PER"
                // gives B and PER. A label shorter than two characters makes substring throw.
                String prefix = stringLabel.substring(0, 1);
                String label = stringLabel.substring(2);

                switch (prefix) {
                    case "B":
                        lastEntityBegin = i;
                        break;

                    case "S":
                        results.put(Pair.of(i, i), label);
                        lastEntityBegin = null;
                        break;

                    case "I":
                        break;

                    case "E":
                        // Example: B-X, I-X, E-Y gives (0,2) → Y; an E with no open B adds
                        // nothing.
                        if (lastEntityBegin != null) {
                            results.put(Pair.of(lastEntityBegin, i), label);
                        }
                        lastEntityBegin = null;
                        break;

                    default:
                        lastEntityBegin = null;
                        break;
                }
            }

        }

        return results;
    }

}
