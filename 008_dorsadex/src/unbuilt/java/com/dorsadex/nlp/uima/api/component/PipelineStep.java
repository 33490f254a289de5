/*
 * Contract for a pipeline step that is identified by the name it reports.
 */
package com.dorsadex.nlp.uima.api.component;

public interface PipelineStep {

  String getName();
}
