/*
 * The three kinds of pipeline that a preprocessor can be limited to.
 */
package com.dorsadex.nlp.uima.api.component;

public enum PipelineType {
  TRAINING, EVALUATION, PRODUCTION
}
