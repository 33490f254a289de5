/*
 * Turns a workflow tree into an Activiti BPMN model and can also write that model to a UTF-8 XML
 * file. buildModel creates one process that carries the workflow's id and name, then has the
 * workflow build its own elements into that process.
 */
package com.dorsadex.nlp.uima.workflow.composer.bpmn;

import com.dorsadex.nlp.uima.workflow.composer.ProcessWorkflow;
import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;

import java.io.File;
import java.io.IOException;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.apache.commons.io.FileUtils;

public class BpmnModelBuilder {

  public static void buildAndWriteToFile(ProcessWorkflow workflow, File file) throws IOException {
    BpmnModel model = buildModel(workflow);
    byte[] data = new BpmnXMLConverter().convertToXML(model, "UTF-8");
    // The append flag is false, so any existing content of the file is replaced rather than
    // extended.
    FileUtils.writeByteArrayToFile(file, data, false);
  }

  public static BpmnModel buildModel(ProcessWorkflow workflow) {
    BpmnModel model = new BpmnModel();
    model.setTargetNamespace("http://www.activiti.org/test");
    org.activiti.bpmn.model.Process process = createProcess(workflow);
    // The process is registered on the model first, and then filled in place by buildFlowElement.
    // Every element lands in this single process.
    model.addProcess(process);
    workflow.buildFlowElement(process);
    return model;
  }

  private static org.activiti.bpmn.model.Process createProcess(Flow workflow) {
    org.activiti.bpmn.model.Process process = new org.activiti.bpmn.model.Process();
    process.setId(workflow.getId());
    process.setName(workflow.getName());
    return process;
  }
}
