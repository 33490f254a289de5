package com.dorsadex.nlp.automl.chunking;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for handling BIESO outcome representation
 */
public class BiesoChunkingUtils {
    private BiesoChunkingUtils() {}

    /**
     * Takes a list of outcomes and replaces invalid ones with "O".
     */
    public static List<String> keepOnlyValidOutcomes(List<String> outcomes) {
        List<String> validOutcomes = new ArrayList<>(outcomes.size());

        for (int i = 0; i < outcomes.size(); i++) {
            ChunkOutcome outcome = new ChunkOutcome(outcomes.get(i));
            if (outcome.prefix == 'B') {
                // find the end of the chunk started by 'B'
                int j;
                ChunkOutcome currentOutcome = outcome;
                for (j = i; j < outcomes.size(); j++) {
                    // Past the end counts as "O", so a chunk still open at the last token stops
                    // there.
                    ChunkOutcome nextOutcome = new ChunkOutcome(j + 1 == outcomes.size() ? "O" : outcomes.get(j + 1));
                    if (isEndOfChunk(currentOutcome.prefix, currentOutcome.label, nextOutcome.prefix, nextOutcome.label)) {
                        break;
                    }
                    currentOutcome = nextOutcome;
                }
                boolean validBesoOutcome = currentOutcome.prefix == 'E';
                // if sequence is valid, add it, otherwise replace it with "O"
                for (int k = i; k <= j; k++) {
                    if (validBesoOutcome) {
                        validOutcomes.add(outcomes.get(k));
                    } else {
                        validOutcomes.add("O");
                    }
                }
                // Jumps to the chunk's last token, and the loop's increment resumes after it.
                i = j;
            } else if (outcome.prefix == 'S') { //always valid
                validOutcomes.add(outcomes.get(i));
            } else {
                validOutcomes.add("O");
            }
        }
        return validOutcomes;
    }

    public static boolean isEndOfChunk(char prevTag, String prevType, char tag, String type) {
        if (prevTag == 'E' || prevTag == 'S' || tag == 'O' || tag == 'B') {
            return true;
        }
        return !type.equals(prevType);
    }

}
