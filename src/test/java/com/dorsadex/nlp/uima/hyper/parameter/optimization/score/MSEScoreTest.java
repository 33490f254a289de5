/*
 * Checks that `MSEScore` gives 0.0 for a report file that was never created in the empty temporary
 * folder.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSEScoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void missingReportGetsTheLowestScore() {
    assertEquals(0.0, new MSEScore().score(new File(tmp.getRoot(), "avg-evaluation-results.txt")), 1e-9);
  }
}
