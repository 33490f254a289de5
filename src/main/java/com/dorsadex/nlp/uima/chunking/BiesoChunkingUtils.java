package com.dorsadex.nlp.uima.chunking;

import java.util.ArrayList;
import java.util.List;

public class BiesoChunkingUtils {

    /**
     * Static helpers only, so this is never instantiated.
     */
    private BiesoChunkingUtils() {
    }

    /**
     * <p>
     * The outcome encoding is based on the BIESO outcome encoding:
     * the first character also called BIES prefix is indicating whether this token is at:
     * the <b>B</b>eginning, <b>I</b>nside or <b>E</b>nd of a chunk,
     * <b>S</b>ingle that's only token in the chunk
     * or <b>O</b>ther (token doesn't belong to any chunk)
     * </p>
     * <br/>
     * <p>If any partial chunk sequences were found, they are cut out and ignored, marked as global "other"</p>
     *
     * @param outcomes list of chunk outcomes
     * @return outcomes, where all partial sequences substituted with "other"
     **/
    public static List<String> keepOnlyValidOutcomes(List<String> outcomes) {
        // The result always has the same size as the input. Example: B-X, I-X, O becomes O, O, O,
        // and an I, E or O outside a B run becomes O.
        List<String> normalizedOutcomes = new ArrayList<>(outcomes.size());

        for (int i = 0; i < outcomes.size(); i++) {

            ChunkOutcome chk = new ChunkOutcome(outcomes.get(i));

            if (chk.prefix == 'B') {
                boolean completeChunkFound = true;
                int j = i;
                ChunkOutcome end = chk;
                // This always terminates, because the O read past the end always ends a chunk.
                while (true) {
                    ChunkOutcome prev = end;
                    // past the last outcome the sequence is treated as "other"
                    end = new ChunkOutcome(j + 1 == outcomes.size() ? "O" : outcomes.get(j + 1));
                    if (isEndOfChunk(prev.prefix, prev.label, end.prefix, end.label)) {
                        // A run is kept only if its last outcome is E, so B-X, S-X ends on S and
                        // is blanked.
                        if (prev.prefix != 'E') {
                            completeChunkFound = false;
                        }
                        for (int k = i; k <= j; k++) {
                            if (completeChunkFound)
                                normalizedOutcomes.add(outcomes.get(k));
                            else
                                normalizedOutcomes.add("O");
                        }
                        // With the loop's increment, scanning resumes right after the run.
                        i = j;
                        break;
                    }
                    j++;
                }

            } else if (chk.prefix == 'S') {
                normalizedOutcomes.add(outcomes.get(i));
            } else {
                normalizedOutcomes.add("O");
            }
        }

        return normalizedOutcomes;
    }

    /**
     * Returns false only when prev is neither E nor S, current is neither O nor B, and both share
     * a type.
     */
    public static boolean isEndOfChunk(char prevChar, String prevType, char currentChar,
                                       String currentType) {
        if (prevChar != 'E' && prevChar != 'S' && currentChar != 'O' && currentChar != 'B' && currentType.equals(prevType)) {
            return false;
        }
        return true;
    }
}
