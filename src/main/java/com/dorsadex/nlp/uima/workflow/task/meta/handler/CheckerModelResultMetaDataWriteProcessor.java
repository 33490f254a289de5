/*
 * Turns each CheckerModelResult into an AutoMLCheckerModelMetaData record. The record takes the
 * configured field name as its name, the result's name as its value, and the result's begin and
 * end offsets.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.automl.checkermodel.CheckerModelResult;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLBaseMetaDataWriteProcessor;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLCheckerModelMetaData;

public class CheckerModelResultMetaDataWriteProcessor
    extends AutoMLBaseMetaDataWriteProcessor<AutoMLCheckerModelMetaData, CheckerModelResult> {

  private String fieldName;

  public CheckerModelResultMetaDataWriteProcessor(String metaDataFolder, String fieldName) {
    super(CheckerModelResult.class, metaDataFolder);
    this.fieldName = fieldName;
    // Appends to the value that the superclass constructor leaves in metaDataFolder, so output
    // goes one level deeper: a folder "out" becomes "out/CheckerModelResult".
    this.metaDataFolder = this.metaDataFolder + "/" + CheckerModelResult.class.getSimpleName();
  }

  @Override
  protected AutoMLCheckerModelMetaData convertToMetaData(CheckerModelResult element) {
    AutoMLCheckerModelMetaData metaData = new AutoMLCheckerModelMetaData();
    metaData.setName(fieldName);
    metaData.setValue(element.getName());
    metaData.setBegin(element.getBegin());
    metaData.setEnd(element.getEnd());
    return metaData;
  }
}
