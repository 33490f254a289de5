/*
 * Runs a checker over the word runs of a text and turns each accepted run into an AccNum of one
 * fixed kind.
 */
package com.dorsadex.nlp.ssi;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the candidates that the checker accepts, longest first. An accepted candidate's span is
 * masked, so a later (shorter) candidate cannot overlap it.
 */
public class GeneralizedExtractor implements Extractor {

  private final Checker checker;
  private final WordSubsequences candidates;
  private final AccNum.AccNumAttr attr;

  public GeneralizedExtractor(Checker checker, WordSubsequences candidates, AccNum.AccNumAttr attr) {
    this.checker = checker;
    this.candidates = candidates;
    this.attr = attr;
  }

  @Override
  public List<AccNum> extract(String str) {
    List<AccNum> accNums = new ArrayList<>();
    for (String candidate : candidates.getSubsequences(str)) {
      int confidence = checker.check(candidate);
      if (confidence < 0) {
        continue;
      }
      // The text is searched with earlier finds replaced by underscores, so a shorter run, such as
      // AMERICA after BANK OF AMERICA, is not found inside an accepted span.
      int[] pos = Utils.repairStrPos(Utils.extracted2Underscores(str, accNums), candidate);
      if (pos == null) {
        continue;
      }
      AccNum accNum = new AccNum();
      accNum.setOrigStr(str);
      // The value is the text at the found span, not the candidate, so the text's own separators
      // are kept.
      accNum.setAccNum(str.substring(pos[0], pos[1]));
      accNum.setStart(pos[0]);
      accNum.setEnd(pos[1]);
      accNum.setConfidence(confidence);
      accNum.setAccNumAttr(attr);
      if (!Utils.intersects(accNum, accNums)) {
        accNums.add(accNum);
      }
    }
    accNums.sort(Utils.accNumComparator);
    // Callers get null, not an empty list, when nothing is accepted.
    return accNums.isEmpty() ? null : accNums;
  }
}
