/*
 * Encodes BIESO-style tags as integer codes for Vowpal Wabbit and decodes them through a
 * five-entry table built from the first tag seen. The first encode call whose outcome is longer
 * than two characters fills the table. Until then, decode and finalizeOutcomeSet see an empty
 * table.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class VowpalTagBiesoOutputEncoder implements OutcomeEncoder<String, Integer> {
  private String[] outcomes = new String[0];

  @Override
  public Integer encode(String outcome) {
    //outcome should be in B-TAG, I-TAG, S-TAG, E-TAG format
    if (outcomes.length == 0 && outcome.length() > 2) {
      // The tag is the part after the two-character prefix. For example, B-PER yields the table O,
      // S-PER, B-PER, E-PER, I-PER, and later tags never change it.
      String tag = outcome.substring(2);
      outcomes = new String[]{"O", "S-" + tag, "B-" + tag, "E-" + tag, "I-" + tag};
    }

    // The prefix codes are S 2, B 3, E 4 and I 5; any other outcome, including O, gets 1.
    if (outcome.startsWith("S-")) {
      return 2;
    } if (outcome.startsWith("B-")) {
      return 3;
    } if (outcome.startsWith("E-")) {
      return 4;
    } if (outcome.startsWith("I-")) {
      return 5;
    }
    return 1;
  }

  @Override
  public String decode(Integer outcome) {
    // Codes above the table length decode to O; otherwise code n reads table entry n-1.
    return outcome > outcomes.length ? "O" : outcomes[outcome - 1];
  }

  public void finalizeOutcomeSet(File modelFolder) throws IOException {
    Path outcomeListFile = modelFolder.toPath().resolve("outcome-lookup.txt");
    // An existing lookup file is kept unchanged. Otherwise each table entry is written as its
    // 1-based number and label, such as "1 O", and these five lines become the class count that
    // training reads.
    if (!outcomeListFile.toFile().exists()) {
      List<String> lines = new ArrayList<>(outcomes.length);
      for (int i = 0; i < outcomes.length; i++) {
        lines.add((i + 1) + " " + outcomes[i]);
      }
      Files.write(outcomeListFile, lines, StandardOpenOption.CREATE);
    }
  }

}
