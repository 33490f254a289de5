/*
 * Contract for the score classes: reduce a report file to one Double.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import java.io.File;

public interface ScoreFunction {

  Double score(File predict);
}
