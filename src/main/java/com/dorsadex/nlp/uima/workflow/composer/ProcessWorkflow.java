/*
 * A top-level flow with no parent that can add callable subprocess nodes. Each node's full id is
 * derived from its name, and the node is returned so it can be configured.
 */
package com.dorsadex.nlp.uima.workflow.composer;

import com.dorsadex.nlp.uima.workflow.composer.flow.CallableSubprocess;
import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;

public class ProcessWorkflow extends Flow {

  public ProcessWorkflow(String workflowName) {
    super(null, "eval", workflowName);
  }


  public CallableSubprocess addCallableSubprocess(String name){
    CallableSubprocess node = new CallableSubprocess(this, buildFullId(name),name);
    addElement(node);
    return node;
  }

}
