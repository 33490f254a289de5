/*
 * Declares how a composer builds a process workflow for a model folder.
 */
package com.dorsadex.nlp.uima.workflow.composer;

import java.util.Map;

public interface IWorkflowComposer {

  ProcessWorkflow composeWorkflow(String modelFolder, Map<String, Object> params)
      throws Exception;

}
