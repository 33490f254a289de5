/*
 * Maps each tagged span to its inclusive start and end Position and to the string of its tags'
 * first letters. O tags are skipped, S makes a one-position span, and any other letter opens a
 * span that runs to the next E.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BiesoSequenceRangeCollector {

  private BiesoSequenceRangeCollector() {
    //utility constructor
  }

  private static final String END_SEQUENCE_META_CHAR = "E";
  private static final String OUTSIDE_SEQUENCE_META_CHAR = "O";
  private static final String SINGLE_SEQUENCE_META_CHAR = "S";

  public static Map<Position, String> extractSequencePositions(final List<String> sequence) {
    Map<Position, String> result = new HashMap<>();
    int ind = 0;
    int seqSize = sequence.size();

    while (ind < seqSize) {
      // Only the first character of each tag counts, so an empty tag string throws
      // StringIndexOutOfBoundsException.
      String startSubSeq = sequence.get(ind).substring(0, 1);

      if ((OUTSIDE_SEQUENCE_META_CHAR).equals(startSubSeq)) {
        ind++;
        continue;
      }

      if ((SINGLE_SEQUENCE_META_CHAR).equals(startSubSeq)) {
        result.put(new Position(ind, ind), startSubSeq);
        ind++;
        continue;
      }

      StringBuilder subSequence = new StringBuilder(startSubSeq);

      // collect tags up to the closing end tag; an unclosed sequence is not recorded
      while (ind + 1 < seqSize) {
        // Inside a span every non-E tag is appended, O and S included, so B, O, E yields "BOE".
        String curSequence = sequence.get(ind + 1).substring(0, 1);
        if ((END_SEQUENCE_META_CHAR).equals(curSequence)) {
          subSequence.append(curSequence);
          ind++;
          // Example: B, I, E at indexes 2 to 4 give "BIE" with ind 4, so the start is 4 - 3 + 1 =
          // 2 and the Position is (2, 4).
          result.put(new Position(ind - subSequence.length() + 1, ind), subSequence.toString());
          break;
        }
        subSequence.append(curSequence);
        ind++;
      }
      // Moves past the closing E, or past the end when the span never closed.
      ind++;
    }
    return result;
  }

}
